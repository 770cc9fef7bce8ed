/*
 * Tests MultiplayerHelper over the SmartFox client against InProcessZone. It covers login with a
 * saved or fresh id, reconnecting after a lost connection or a failed handshake, rating updates,
 * tournament pages, rewards, magic scores, account deletion and two-player rooms. The native
 * game's side is read back from ShadowMyActivity.calls through last. A second SmartFox client made
 * by opponent plays the other player, and its events land in heard. Every step goes through
 * settle, which runs the SmartFox events, the GL looper and the main looper until none has work,
 * so each assertion reads a finished exchange.
 */
package com.galsatix.tournaments_sfs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.galsatix.mahjongvillage.MyActivity;
import com.galsatix.tournaments_sfs.utils.Utils;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSObject;

import org.cocos2dx.lib.ShadowMyActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import sfs2x.client.InProcessZone;
import sfs2x.client.SmartFox;
import sfs2x.client.core.BaseEvent;
import sfs2x.client.core.SFSEvent;
import sfs2x.client.entities.User;
import sfs2x.client.requests.ExtensionRequest;
import sfs2x.client.requests.LeaveRoomRequest;
import sfs2x.client.requests.LoginRequest;

@RunWith(RobolectricTestRunner.class)
public class MultiplayerHelperTest {
    /**
     * This is like Runnable but may throw, so settle can take calls that throw checked exceptions.
     */
    interface Action {
        void run() throws Exception;
    }

    private ActivityController<MyActivity> controller;
    private MyActivity activity;
    private MultiplayerHelper mp;
    // what the other player's client hears
    private final BlockingQueue<BaseEvent> heard = new LinkedBlockingQueue<>();

    @Before
    public void start() throws Exception {
        // calls is static and shared by all tests, so it is cleared first; otherwise last could
        // read a call left from an earlier test.
        ShadowMyActivity.calls.clear();
        InProcessZone.reset();
        controller = Robolectric.buildActivity(MyActivity.class).setup();
        activity = controller.get();
        mp = activity.multiplayerHelper;
        // the account request waits for the login that initTournaments starts
        settle(() -> {
            mp.initTournaments();
            mp.getUserJson(0);
        });
    }

    @Test
    public void logsInWithTheSavedId() throws Exception {
        assertTrue(mp.isLogined());
        // The account is kept so it can be compared with the one read after the reconnect below.
        String account = last("nativeUserJson");
        settle(mp::multiplayerInited);
        // After multiplayerInited, the latest native call must be cppGamePlayIsLoggedIn.
        assertEquals("cppGamePlayIsLoggedIn()", ShadowMyActivity.calls.get(ShadowMyActivity.calls.size() - 1));

        // Killing the connection logs the player out. The next request logs in again with the id
        // saved at the first login, so the same account comes back.
        settle(() -> MultiplayerHelper.tournamentZone.sfs.killConnection());
        assertFalse(mp.isLogined());
        settle(() -> mp.getUserJson(0));
        assertEquals(account, last("nativeUserJson"));
    }

    @Test
    public void aFailedHandshakeIsToldAndShutdownFollowsALostConnection() throws Exception {
        // the handshake of the next connection fails: it is closed, and the next request connects anew
        settle(() -> MultiplayerHelper.tournamentZone.sfs.killConnection());
        // failCrypto is static on SmartFox, so it is set back right after one attempt; otherwise
        // later connections in this test would fail too.
        SmartFox.failCrypto = true;
        settle(() -> mp.getUserJson(0));
        SmartFox.failCrypto = false;
        assertFalse(MultiplayerHelper.tournamentZone.isConnected());
        ShadowMyActivity.calls.clear();
        settle(() -> mp.getUserJson(0));
        // calls was just cleared, so a non-null result proves that this request produced a new
        // nativeUserJson.
        assertNotNull(last("nativeUserJson"));

        // the app shuts down after the encrypted connection was lost
        settle(() -> MultiplayerHelper.tournamentZone.sfs.killConnection());
        // The test passes if destroying the activity after the lost connection does not throw.
        controller.pause().stop().destroy();
    }

    @Test
    public void eachGameCountsOnceAndOwnPlaceBeforeTheAccount() throws Exception {
        // a win and a loss while logged in: the server counts one of each
        settle(() -> mp.setNewRating(0, 1016));
        // The two ratings, 1016 and then 1000, end as one win and one loss at score 1000.
        settle(() -> mp.setNewRating(0, 1000));
        settle(() -> mp.getUserJson(0));
        assertTrue(last("nativeUserJson").contains("\"win\":1,\"loss\":1,\"score\":1000"));

        // the app starts again and the game asks for its own place before the account has come
        MultiplayerHelper started = Robolectric.buildActivity(MyActivity.class).setup().get().multiplayerHelper;
        settle(() -> started.getCurrentTournament(0, -1));
        assertTrue(last("nativeLeaderboardJson").contains("\"score\":1000,\"place\":1"));
    }

    @Test
    public void tournamentScorePagesRewardMagicAndDelete() throws Exception {
        // A fresh account starts at score 1000 and place 0, before any game.
        assertTrue(last("nativeUserJson").contains("\"score\":1000,\"place\":0"));
        settle(() -> mp.setNewRating(0, 1016));
        settle(() -> mp.getCurrentTournament(0, -1));
        assertTrue(last("nativeLeaderboardJson").contains("\"score\":1016,\"place\":1"));

        // The tournament that got the 1016 is closed, so it becomes the previous tournament.
        InProcessZone.endTournament();
        settle(mp::getPreviousTournament);
        assertTrue(last("nativeOnPreviousTournamentJson").contains("\"score\":1016,\"place\":1"));
        settle(() -> mp.getUserJson(0));
        settle(mp::checkReward);
        // record joins the arguments with commas, so place 1 in tournament 1 reads "1,1".
        assertEquals("1,1", last("onRewardObtained"));

        // Magic is read once before the score is sent and once after; the second read shows 500 at
        // place 1.
        settle(() -> mp.GetCurrentMagic(false, -1));
        settle(() -> mp.SendMagicScore(500, 3));
        settle(() -> mp.GetCurrentMagic(false, -1));
        assertTrue(last("nativeOnMagicGetJson").contains("\"score\":500,\"place\":1"));

        // The account's google_api value is kept to show that the account seen after deletion is a
        // new one.
        String id = new JSONObject(last("nativeUserJson")).getString("google_api");
        settle(mp::deleteAccount);
        assertEquals("true", last("nativeOnDeleteAccount"));
        // logged out: the request is sent after the login with a fresh id
        settle(() -> mp.getUserJson(0));
        assertNotEquals(id, new JSONObject(last("nativeUserJson")).getString("google_api"));
    }

    @Test
    public void pairedPlayersAgreeOnTheMapExchangeMovesAndLeave() throws Exception {
        // After playMatch pairs the players, each move goes as a packet made of head byte 0 and
        // big-endian ints.
        SmartFox other = playMatch();
        settle(() -> mp.doSendMessage(12));
        settle(() -> mp.doSendBonusMessage(5, 1));
        // Worked bytes: doSendMessage(12) goes as 0, 0, 0, 0, 12. The bonus message carries two
        // ints, 5 and then 1.
        assertArrayEquals(packet(new byte[] {0}, 12), data());
        assertArrayEquals(packet(new byte[] {0}, 5, 1), data());
        settle(() -> other.send(data(packet(new byte[] {0}, 7))));
        settle(() -> other.send(data(packet(new byte[] {0}, 3, 2))));
        // The opponent's one-int packet reaches the game as setObtainedMessage. The two-int packet
        // reaches it as setObtainedMessage with the first int and setObtainedBonusMessage with the
        // second.
        assertTrue(ShadowMyActivity.calls.containsAll(Arrays.asList(
                "setObtainedMessage(7)", "setObtainedMessage(3)", "setObtainedBonusMessage(2)")));

        // Back opens a confirm dialog, and its positive button leaves the room.
        activity.onBackPressed();
        settle(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        assertFalse(mp.isRoomConnected());
        // leaving is not told to the game as a win
        assertNull(last("nativeSetMultiplayerGameState"));
        // The opponent hears a USER_EXIT_ROOM for a user that is not itself.
        assertFalse(((User) next(SFSEvent.USER_EXIT_ROOM).get("user")).isItMe());
    }

    @Test
    public void aFriendCodeBringsTheFriendIntoTheRoom() throws Exception {
        // The friend creates a room with withFriend set and gets back a join code, which this
        // player then uses to join.
        SmartFox friend = opponent();
        ISFSObject withFriend = new SFSObject();
        withFriend.putBool("withFriend", true);
        settle(() -> friend.send(new ExtensionRequest("join_room", withFriend, null)));
        String code = params("join_room_code").getText("code");
        settle(() -> mp.startMultiplayerGameWithFriend(code, false));

        // the friend made the room, so it picks the map and the seed
        settle(() -> friend.send(data(packet(new byte[] {8, 1, 2}, 777, 1000, 0))));
        assertTrue(ShadowMyActivity.calls.contains("nativeSetSeed(777)"));
        assertArrayEquals(new byte[] {9, 1, 2}, Arrays.copyOf(data(), 3));
        // A lone byte 4 from the friend leads to beginMPGame.
        settle(() -> friend.send(data(new byte[] {4})));
        assertTrue(ShadowMyActivity.calls.contains("beginMPGame()"));

        settle(() -> friend.send(new LeaveRoomRequest(friend.getLastJoinedRoom())));
        // The friend leaving mid-match gives state 1 to the game, while this player leaving (in
        // the test above) gives none.
        assertEquals("1", last("nativeSetMultiplayerGameState"));
    }

    @Test
    public void serverErrorsAndALostConnection() throws Exception {
        // a score for a tournament that has ended: the cache is dropped
        InProcessZone.endTournament();
        // A rating sent to an ended tournament fails with code 1060. The helper logs it under TAG
        // and drops the cached score, so checkCache turns false.
        settle(() -> mp.setNewRating(0, 1016));
        assertTrue(ShadowLog.getLogsForTag(MultiplayerHelper.TAG).stream().anyMatch(item -> item.msg.equals(
                "onScoreSet: CustomException{code=1060, title=Error, message=Server error. Please try again later.}")));
        assertFalse(Utils.checkCache(activity));

        // a lost connection during a tournament match loses it: the penalty is sent at the next login
        settle(() -> mp.getUserJson(0));
        playMatch();
        // Losing the connection mid-match gives state 2 to the game, and the opponent sees this
        // player leave.
        settle(() -> MultiplayerHelper.tournamentZone.sfs.killConnection());
        assertEquals("2", last("nativeSetMultiplayerGameState"));
        assertFalse(((User) next(SFSEvent.USER_EXIT_ROOM).get("user")).isItMe());
        settle(() -> mp.getUserJson(0));
        // Worked numbers: 1000 minus a 16-point penalty is 984. The loss is counted only once the
        // next login has happened.
        assertTrue(last("nativeUserJson").contains("\"loss\":1,\"score\":984"));
    }

    // Pairs this player with another in the league; this one came first, so it picks the map.
    private SmartFox playMatch() throws Exception {
        // This player asks first, so when the opponent joins, this side sends the map select: head
        // 8, two map bytes, then the seed.
        settle(() -> mp.startMultiplayerGame(0));
        SmartFox other = opponent();
        settle(() -> other.send(new ExtensionRequest("join_room", null, null)));
        byte[] select = data();
        assertEquals(8, select[0]);
        // Bytes 3 to 6 of the select hold the seed as a big-endian int, and it must equal
        // ShadowMyActivity.SEED.
        assertEquals(ShadowMyActivity.SEED, ByteBuffer.wrap(select, 3, 4).getInt());
        // The opponent confirms with head 9 and the same two map bytes; this side then starts the
        // game and sends byte 4.
        settle(() -> other.send(data(packet(new byte[] {9, select[1], select[2]}, 1000, 0))));
        assertTrue(ShadowMyActivity.calls.contains("beginMPGame()"));
        assertArrayEquals(new byte[] {4}, data());
        return other;
    }

    private SmartFox opponent() throws Exception {
        SmartFox other = new SmartFox(false);
        other.addEventListener(SFSEvent.EXTENSION_RESPONSE, heard::add);
        other.addEventListener(SFSEvent.USER_EXIT_ROOM, heard::add);
        ISFSObject login = new SFSObject();
        login.putInt("ServerVersion", 2);
        settle(() -> {
            other.connect("", 0);
            // Connect and login run in one settle, so the login answer is in before opponent
            // returns.
            other.send(new LoginRequest("rival", "", "VillageArenaZone", login));
        });
        return other;
    }

    private Map<String, Object> next(String type) {
        // This drops every event before the first one of the given type, so a later call only sees
        // what came after it. An empty queue fails the test.
        for (BaseEvent event; (event = heard.poll()) != null; ) {
            if (event.getType().equals(type)) {
                return event.getArguments();
            }
        }
        throw new AssertionError("not heard: " + type);
    }

    private ISFSObject params(String cmd) {
        // Extension responses for other commands are skipped. If none matches, the loop ends
        // through the AssertionError from next.
        while (true) {
            Map<String, Object> event = next(SFSEvent.EXTENSION_RESPONSE);
            if (event.get("cmd").equals(cmd)) {
                return (ISFSObject) event.get("params");
            }
        }
    }

    private byte[] data() {
        return params("data").getByteArray("data");
    }

    private static ExtensionRequest data(byte[] bytes) {
        ISFSObject params = new SFSObject();
        params.putByteArray("data", bytes);
        return new ExtensionRequest("data", params, null);
    }

    /**
     * The head bytes are written first, then each int as four big-endian bytes, as
     * DataOutputStream writes them; for example, packet({0}, 7) gives 0, 0, 0, 0, 7.
     */
    private static byte[] packet(byte[] head, int... ints) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(head);
        for (int i : ints) {
            out.writeInt(i);
        }
        return bytes.toByteArray();
    }

    // The arguments of the native game's last call of the given name.
    static String last(String name) {
        // The last match wins, and the result is null if the game made no such call. For a
        // recorded "onRewardObtained(1,1)", this gives "1,1".
        String found = null;
        // toArray copies the synchronized list under its lock, so calls added by other threads
        // meanwhile don't disturb the loop.
        for (String call : ShadowMyActivity.calls.toArray(new String[0])) {
            // Adding "(" keeps a name from also matching a longer call name that starts with it.
            if (call.startsWith(name + "(")) {
                found = call.substring(name.length() + 1, call.length() - 1);
            }
        }
        return found;
    }

    // Runs the action, then the SmartFox event thread, the GL thread and the main looper until all are idle.
    static void settle(Action action) throws Exception {
        action.run();
        boolean busy = true;
        // Any round with work forces one more round, since an event can post to a looper and a
        // looper can send to the server. The loop ends only after a round in which awaitEvents
        // returned false and both loopers were already idle.
        while (busy) {
            busy = SmartFox.awaitEvents();
            for (Looper looper : new Looper[] {MyActivity.getActivity().getGLLooper(), Looper.getMainLooper()}) {
                busy |= !shadowOf(looper).isIdle();
                shadowOf(looper).idle();
            }
        }
    }
}
