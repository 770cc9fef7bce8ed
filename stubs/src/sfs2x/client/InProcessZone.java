// Stand-in for the game's SmartFoxServer 2X zone (VillageArenaZone with its extension), run in this
// process by the SmartFox stand-in on its event thread. A login by device id, or by the social id it
// carries (Play Games: GooglePlay_<id>), makes or finds an account; accounts, the tournament (scores,
// pages, past top 10, rewards) and the magic scores are kept in memory; two clients asking for a
// tournament game (one league here) or for the same friend code are put in one room and get
// start_game; room data goes to the other player; leaving tells both.
package sfs2x.client;

import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSArray;
import com.smartfoxserver.v2.entities.data.SFSObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import sfs2x.client.core.SFSEvent;
import sfs2x.client.entities.Room;
import sfs2x.client.entities.User;
import sfs2x.client.requests.ExtensionRequest;
import sfs2x.client.requests.IRequest;
import sfs2x.client.requests.LeaveRoomRequest;
import sfs2x.client.requests.LoginRequest;
import sfs2x.client.requests.LogoutRequest;

public class InProcessZone {
    static final int PAGE = 10;
    static final int MAGIC_ID = 1;
    static final int MAGIC_SEED = new Random().nextInt(100000);

    static class Account {
        int id, score = 1000, win, loss, version, reward, rewardTournament;
        String name, image = "";
        int[] magic; // score, level, sub
    }

    private static final Map<String, Account> accounts = new LinkedHashMap<>();
    private static final Map<String, Room> waiting = new HashMap<>();
    private static final Map<Integer, SFSArray> pastTop10 = new HashMap<>();
    private static int tournamentId = 1, nextId = 1, nextFriendCode = 1000;

    /**
     * Forgets every account, room and past tournament (for tests).
     */
    public static synchronized void reset() {
        accounts.clear();
        waiting.clear();
        pastTop10.clear();
        tournamentId = 1;
    }

    /**
     * Ends the tournament: its top 10 are kept, the first three get their place as a reward, and
     * the next tournament starts everyone at 1000 again.
     */
    public static synchronized void endTournament() {
        List<Account> board = standings();
        SFSArray top = new SFSArray();
        for (int place = 1; place <= Math.min(PAGE, board.size()); place++) {
            Account account = board.get(place - 1);
            top.addSFSObject(preview(account, place));
            if (place <= 3) {
                account.reward = place;
                account.rewardTournament = tournamentId;
            }
        }
        pastTop10.put(tournamentId++, top);
        for (Account account : accounts.values()) {
            account.score = 1000;
            account.win = account.loss = 0;
        }
    }

    // This tournament's players, best first.
    private static List<Account> standings() {
        List<Account> board = new ArrayList<>();
        for (Account account : accounts.values()) {
            if (account.win + account.loss > 0) {
                board.add(account);
            }
        }
        board.sort((a, b) -> a.score != b.score ? b.score - a.score : a.id - b.id);
        return board;
    }

    private static ISFSObject preview(Account account, int place) {
        ISFSObject out = new SFSObject();
        out.putInt("user_id", account.id);
        out.putText("username", account.name);
        out.putText("image_preview", account.image);
        out.putInt("score", account.score);
        out.putInt("place", place);
        return out;
    }

    static synchronized void handle(SmartFox client, IRequest request) {
        if (request instanceof LoginRequest) {
            LoginRequest login = (LoginRequest) request;
            String key = login.params.getText("fbId") != null ? login.params.getText("fbId") : login.userName;
            Account account = accounts.get(key);
            if (account == null) {
                account = new Account();
                account.id = nextId++;
                String name = login.params.getText("fbName");
                account.name = name != null ? name : "Player" + account.id;
                accounts.put(key, account);
            }
            Integer version = login.params.getInt("ServerVersion");
            account.version = version != null ? version : 1;
            client.account = account;
            // The real SFS2X client's LOGIN event also carries a data object of login parameters,
            // while here only user is passed.
            client.dispatch(SFSEvent.LOGIN, "user", new User(login.userName, true));
        } else if (client.account == null) {
            return;
        } else if (request instanceof LogoutRequest) {
            leave(client);
            client.account = null;
            client.dispatch(SFSEvent.LOGOUT);
        } else if (request instanceof LeaveRoomRequest) {
            leave(client);
        } else {
            ExtensionRequest extension = (ExtensionRequest) request;
            extension(client, client.account, extension.extCmd, extension.params);
        }
    }

    private static void extension(SmartFox client, Account me, String cmd, ISFSObject in) {
        ISFSObject out = new SFSObject();
        switch (cmd) {
            case "user_info":
                out.putInt("id", me.id);
                out.putText("username", me.name);
                out.putText("image_preview", me.image);
                out.putText("image_path", "");
                out.putInt("win", me.win);
                out.putInt("loss", me.loss);
                out.putInt("score", me.score);
                out.putInt("place", standings().indexOf(me) + 1);
                out.putInt("reward", me.reward);
                out.putInt("tournament_id", tournamentId);
                break;
            case "tournament_set":
                if (in.getInt("tournament_id") != tournamentId) {
                    error(client, 1060);
                    return;
                }
                me.score = in.getInt("score");
                me.win += in.getInt("win");
                me.loss += in.getInt("loss");
                break;
            case "tournament_get": {
                List<Account> board = standings();
                int first = Math.max(1, in.getInt("direction") < 0 ? in.getInt("next") - PAGE : in.getInt("next"));
                SFSArray results = new SFSArray();
                for (int place = first; place < first + PAGE && place <= board.size(); place++) {
                    results.addSFSObject(preview(board.get(place - 1), place));
                }
                out.putInt("prev", first);
                out.putInt("next", first + PAGE <= board.size() ? first + PAGE : 0);
                out.putSFSArray("results", results);
                break;
            }
            case "past_top_10": {
                int id = in.getInt("tournament_id");
                SFSArray top = pastTop10.get(id != 0 ? id : tournamentId - 1);
                if (top == null) {
                    error(client, 1080);
                    return;
                }
                out.putSFSArray("results", top);
                break;
            }
            case "reward_check":
                out.putInt("reward", me.reward);
                out.putInt("last_tournament_id", me.rewardTournament);
                me.reward = 0;
                break;
            case "magic_send_score":
                if (in.getInt("magic_id") != MAGIC_ID) {
                    error(client, 1090);
                    return;
                }
                if (me.magic == null || in.getInt("score") > me.magic[0]) {
                    me.magic = new int[] {in.getInt("score"), in.getInt("level"), in.getInt("sub")};
                }
                break;
            case "magic_get_score": {
                List<Account> board = new ArrayList<>();
                for (Account account : accounts.values()) {
                    if (account.magic != null) {
                        board.add(account);
                    }
                }
                board.sort((a, b) -> b.magic[0] - a.magic[0]);
                SFSArray results = new SFSArray();
                for (int place = 1; place <= Math.min(PAGE, board.size()); place++) {
                    Account account = board.get(place - 1);
                    ISFSObject result = preview(account, place);
                    result.putInt("score", account.magic[0]);
                    result.putInt("level", account.magic[1]);
                    result.putInt("sub", account.magic[2]);
                    results.addSFSObject(result);
                }
                out.putInt("magic_id", MAGIC_ID);
                out.putInt("seed", MAGIC_SEED);
                out.putInt("selfUserId", me.id);
                out.putSFSArray("results", results);
                break;
            }
            case "delete_account":
                accounts.values().remove(me);
                break;
            case "set_image":
                me.image = in.getText("image_preview");
                return;
            case "join_room":
                join(client, in);
                return;
            case "data":
                out.putByteArray("data", in.getByteArray("data").clone());
                Room room = client.room;
                for (SmartFox other : room != null ? room.users : List.<SmartFox>of()) {
                    if (other != client) {
                        other.dispatch(SFSEvent.EXTENSION_RESPONSE, "cmd", cmd, "params", out);
                    }
                }
                return;
            default: // ping
                return;
        }
        client.dispatch(SFSEvent.EXTENSION_RESPONSE, "cmd", cmd, "params", out);
    }

    // A tournament game waits in the league's room, a friend game in the room of its code (a new
    // code when asked withFriend); the second player in a room starts the game for both.
    private static void join(SmartFox client, ISFSObject in) {
        String code = null;
        String key = "league";
        if (in != null && in.containsKey("friendCode")) {
            key = "friend " + in.getText("friendCode");
        } else if (in != null && in.containsKey("withFriend")) {
            code = String.valueOf(nextFriendCode++);
            key = "friend " + code;
        }
        leave(client);
        Room room = waiting.remove(key);
        if (room == null) {
            waiting.put(key, room = new Room(key));
        }
        room.users.add(client);
        client.room = room;
        client.dispatch(SFSEvent.ROOM_JOIN, "room", room);
        if (code != null) {
            ISFSObject out = new SFSObject();
            out.putText("code", code);
            client.dispatch(SFSEvent.EXTENSION_RESPONSE, "cmd", "join_room_code", "params", out);
        }
        if (room.users.size() == 2) {
            SFSArray players = new SFSArray();
            for (SmartFox user : room.users) {
                ISFSObject player = new SFSObject();
                player.putInt("id", user.account.id);
                player.putText("username", user.account.name);
                player.putText("image_preview", user.account.image);
                player.putText("image_path", "");
                player.putInt("version", user.account.version);
                players.addSFSObject(player);
            }
            ISFSObject out = new SFSObject();
            out.putSFSArray("players", players);
            for (SmartFox user : room.users) {
                user.dispatch(SFSEvent.EXTENSION_RESPONSE, "cmd", "start_game", "params", out);
            }
        }
    }

    // Takes the client out of its room; both sides hear of it (the client only while connected).
    static synchronized void leave(SmartFox client) {
        Room room = client.room;
        if (room == null) {
            return;
        }
        client.room = null;
        room.users.remove(client);
        waiting.values().remove(room);
        String name = client.account != null ? client.account.name : "";
        if (client.connected) {
            client.dispatch(SFSEvent.USER_EXIT_ROOM, "user", new User(name, true), "room", room);
        }
        for (SmartFox other : room.users) {
            other.dispatch(SFSEvent.USER_EXIT_ROOM, "user", new User(name, false), "room", room);
        }
    }

    private static void error(SmartFox client, int code) {
        ISFSObject out = new SFSObject();
        out.putInt("code", code);
        out.putText("message", "error " + code);
        client.dispatch(SFSEvent.EXTENSION_RESPONSE, "cmd", "custom_exception", "params", out);
    }
}
