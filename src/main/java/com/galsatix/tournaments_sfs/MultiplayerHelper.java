/*
 * Connects the game's tournament and head-to-head multiplayer features to a SmartFoxServer client
 * held in tournamentZone. Game-side requests that need a login are queued in callFunc when the
 * player is not logged in, and onLogin replays them once doLogin has moved the state through
 * Unknown, ConnectWaiting, Connected and LoginWaiting to Logined. Server replies arrive on
 * listener callbacks, are turned into JSON and passed to native code on the GL thread. In a match
 * the host picks the level and seed (initMap) and the other peer echoes a confirmation (readMap).
 * Both sides then trade byte messages whose first byte is a currentState code.
 */
package com.galsatix.tournaments_sfs;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.galsatix.mahjongvillage.MyActivity;
import com.galsatix.mahjongvillage.utils.BillingHelper;
import com.galsatix.ratings.ImageChangedListener;
import com.galsatix.ratings.ImageDownloadListener;
import com.galsatix.tournaments_sfs.models.Account;
import com.galsatix.tournaments_sfs.models.MagicPage;
import com.galsatix.tournaments_sfs.models.TournamentPage;
import com.galsatix.tournaments_sfs.models.UserSimple;
import com.galsatix.tournaments_sfs.utils.CustomException;
import com.galsatix.tournaments_sfs.utils.ImageDownloader;
import com.galsatix.tournaments_sfs.utils.Utils;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSArray;
import com.smartfoxserver.v2.entities.data.SFSObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import sfs2x.client.entities.Room;

/**
 * Receives connection, login, tournament, room and image callbacks for the shared tournamentZone;
 * the constructor registers this instance for the first four kinds.
 */
public class MultiplayerHelper implements TournamentZone.ConnectionListener,
                                          TournamentZone.LoginListener,
                                          TournamentZone.TournamentListener,
                                          TournamentZone.RoomListener,
                                          ImageChangedListener, ImageDownloadListener {
    public final static String TAG = "cocos_mp";
    /**
     * Own profile picture in the app files directory: copied in by doLogin, uploaded by
     * updateImage, written by saveImage and checked by downloadImage.
     */
    final static String mpImageFileName = "mpImage.png";
    /**
     * Static, so each new MultiplayerHelper replaces the client that earlier instances were using;
     * onDestroy releases whichever instance is current.
     */
    public static TournamentZone tournamentZone;
    /**
     * Set in onStartGame when this account is the first entry of the players list; handleMessage
     * uses it to decide whether map-select or map-confirm messages apply.
     */
    public boolean isServer = false;

    /**
     * Connection and login lifecycle, changed only by doLogin, onConnect, onLogin, onLogout and
     * onDisconnect; IncorectVersion stays until a disconnect resets it to Unknown.
     */
    enum State {
        Unknown,
        Connected,
        ConnectWaiting,
        Logined,
        LoginWaiting,
        IncorectVersion,
    }

    /**
     * Requests made while not logged in; onLogin runs each queued entry in order, so a request
     * queued twice runs twice.
     */
    enum FuncType {
        GetAccaunt,
        joinRoom,
        joinRoomWithFriend,
        getHistoryTournament,
        getCurrentTournamentPage,
        getReward,
        SendScore,
        MagicSendScore,
        MagicGet,
        DeleteAccount,
    }
    /**
     * Arguments of the queued MagicGet, MagicSendScore and getHistoryTournament calls; only the
     * latest values are kept, so every queued entry of one kind replays with the last arguments.
     */
    private int magicGetId;
    private boolean magicOnlyLast;
    private int magicSendScore;
    private int magicSendLevel;
    private int historyTournamentId;

    /**
     * Match phase of this peer, sent as the first byte of each outgoing match message; STATE_* and
     * BREAK_CONNECTION are the codes handleMessage compares incoming first bytes against.
     */
    public byte currentState = STATE_INIT;
    public static byte STATE_INIT = -1;
    public static byte STATE_PLAYING = 0;
    public static byte STATE_WON = 1;
    public static byte STATE_GAMEOVER = 2;
    public static byte STATE_MAP_SELECT = 3;
    public static byte STATE_MAP_CONFIRM = 4;
    public static byte STATE_MAP_SELECT_V2 = 8;
    public static byte STATE_MAP_CONFIRM_V2 = 9;
    public static byte BREAK_CONNECTION = 7;
    private MyActivity context;

    /**
     * previousLevel is read back from preferences as a byte; the default -1 matches no index,
     * because indices drawn in initMap are zero or more, so the first match can pick any level.
     */
    public MultiplayerHelper(MyActivity context) {
        isProcessing = false;
        this.context = context;
        level = -1;
        level_rotation_index = 0;
        previousLevel = (byte) MyActivity.getActivity().getSharedPreferences("multiplayer", Context.MODE_PRIVATE).getInt("previousLevel", -1);

        tournamentZone = new TournamentZone();

        // tournamentZone was assigned just above, so isDebugServer answers here from the client's
        // encryption flag, not from the stored preference.
        if (isDebugServer(context)) {
            tournamentZone.setUseEncryption(false);
        }

        // init registers the connection listener; the login, tournament and room listeners are
        // attached right after, before any connect or login can be requested.
        tournamentZone.init(this);
        tournamentZone.setLoginListener(this);
        tournamentZone.setTournamentListener(this);
        tournamentZone.setRoomListener(this);
    }

    public void onDestroy() {
        // The static client is shared, so a later instance's constructor replaces it with a new
        // one.
        if (tournamentZone != null) {
            tournamentZone.destroy();
        }
    }

    /**
     * Returns this install's stable login identifier. A random UUID is generated on every call but
     * is stored and returned only when no value exists yet; later calls return the stored one.
     * After deleteSavedUniqueIdentifier the next call creates and stores a fresh value.
     */
    private String getSavedUniqueIdentifier() {
        SharedPreferences preferences = context.getSharedPreferences("sfs", Context.MODE_PRIVATE);
        String uniqueIdentifier = UUID.randomUUID().toString();
        if (preferences.contains("uniqueIdentifier")) {
            uniqueIdentifier = preferences.getString("uniqueIdentifier", uniqueIdentifier);
        } else {
            preferences.edit().putString("uniqueIdentifier", uniqueIdentifier).apply();
        }
        return uniqueIdentifier;
    }

    /**
     * Called only after a successful account deletion, so the next doLogin logs in under a newly
     * generated identifier.
     */
    private void deleteSavedUniqueIdentifier(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("sfs", Context.MODE_PRIVATE);
        preferences.edit().remove("uniqueIdentifier").apply();
    }

    /**
     * Returns e + 16·r ± x, clamped at 0, where x is the number of entries of tab below |a − e|,
     * capped at 15; x is added when a > e and subtracted otherwise. Example r=-1, e=1000, a=1040:
     * diff 40 passes 11 and 33 and stops at 55, so x=2 and the result is 1000−16+2 = 986. With
     * a=900 instead, diff 100 passes four entries, so 1000−16−4 = 980.
     */
    public int calculateRaiting(int r, int e, int a)
    {
        int diff = a - e;
        if (diff < 0) {
            diff = -diff;
        }
        int x = 0;
        int[] tab = {11, 33, 55, 78, 101, 125, 150, 177, 206, 238, 274, 315, 365, 429, 524, 720};

        // tab[x] is read before x < 15 is tested, which is still in range because x stops at 15,
        // the last index of the 16-entry table.
        while (tab[x] < diff && x < 15) {
            x++;
        }
        int result;
        if (a > e) {
            result = e + r * 16 + x;
        } else {
            result = e + r * 16 - x;
        }

        if (result < 0) {
            return 0;
        } else {
            return result;
        }
    }

    /**
     * Caches a loss (win 0, loss 1) at the rating from calculateRaiting with r = -1 for the
     * current tournament, so a later onAccount or SendScore replay can send it. account must
     * already be loaded, since its score is read directly.
     */
    public void setPenaltyScoreToCache() {
        int cache_score = calculateRaiting(-1, account.score, opponentScore);
        Utils.setCache(context, cache_score, 0, 1, tournamentZone.tournamentId);
    }

    public int getState() {
        return currentState;
    }

    private State state = State.Unknown;
    /**
     * Five rotations of level names for version-1 opponents; a row is chosen by tournament id
     * modulo the row count. Each entry is village-level, and each part minus one gives a
     * zero-based index, so "3-06" means villageNo 2, levelNo 5.
     */
    public static final String[][] LEVELS = {{"3-06", "4-09", "16-01", "22-14", "3-20", "20-06", "25-03", "05-11", "17-21", "19-07", "20-23", "22-05", "23-09", "5-08", "8-22", "6-20", "17-07"}, {"3-08", "4-11", "16-02", "23-02", "10-01", "21-05", "25-18", "8-09", "18-03", "19-08", "21-03", "22-24", "23-11", "5-13", "9-08", "8-10", "17-10"}, {"3-11", "10-25", "17-02", "23-05", "16-04", "22-12", "26-01", "13-12", "18-04", "19-12", "21-23", "23-01", "23-15", "7-21", "9-09", "8-12", "17-15"}, {"4-02", "12-01", "19-01", "25-01", "20-01", "24-11", "26-03", "14-17", "18-05", "20-04", "22-02", "23-03", "24-01", "8-05", "10-24", "8-14", "17-18"}, {"2-15", "4-03", "21-01", "25-18", "20-03", "24-17", "26-11", "16-09", "19-02", "20-08", "22-03", "23-04", "24-03", "8-21", "10-29", "8-23", "18-08"}};
    /**
     * Six rotations in the same village-level format, used when the opponent reports version 2 and
     * by getFakeOpponentLevelName.
     */
    public static final String[][] LEVELS_V2 = {{"2-17", "6-06", "3-14", "8-02", "26-13", "29-01", "30-01", "2-12", "24-04", "25-02", "26-08", "29-12", "31-09", "33-10", "5-05", "27-17", "14-20", "9-13", "11-25"}, {"4-04", "10-20", "5-03", "16-02", "26-20", "29-02", "30-03", "2-13", "27-14", "25-09", "26-12", "29-17", "31-10", "33-20", "5-16", "14-08", "16-12", "9-21", "11-26"}, {"6-05", "3-10", "7-02", "28-03", "27-06", "28-05", "30-07", "2-16", "24-09", "25-11", "26-22", "30-04", "31-15", "29-07", "6-12", "14-10", "15-23", "9-25", "12-17"}, {"10-03", "4-17", "11-03", "29-05", "28-11", "29-03", "30-10", "3-07", "27-09", "25-13", "28-04", "30-08", "32-23", "33-07", "6-15", "14-15", "16-07", "10-31", "12-21"}, {"3-07", "6-14", "3-15", "31-01", "28-13", "29-09", "31-02", "4-04", "27-08", "26-05", "28-08", "31-06", "33-08", "33-21", "7-12", "14-18", "16-12", "12-23", "15-22"}, {"27-01", "4-06", "11-01", "3-10", "29-08", "30-01", "32-13", "6-04", "24-13", "26-06", "28-12", "31-07", "33-09", "33-15", "8-07", "14-23", "16-18", "11-17", "12-24"}};
    /**
     * Magic event id sent with magic scores; 0 means not known yet, and SendMagicScore then loads
     * the value onMagicGetScore last saved to preferences.
     */
    private int currentMagicId;
    /**
     * True while initMap or readMap builds and sends the map message; handleMessage sleeps in 100
     * ms steps until it is false again.
     */
    private boolean isProcessing;
    /**
     * Arguments of the last join requests, kept so the joinRoom and joinRoomWithFriend replays in
     * onLogin can reuse them.
     */
    private int lastLeague = -1;
    private String lastFriendCode = null;
    private boolean lastPlayAgain;
    /**
     * level is the index within the chosen row and level_rotation_index is the row; version-1 map
     * messages carry both. previousLevel is the last index used, which the next draw avoids.
     */
    private byte level;
    private byte level_rotation_index;
    /**
     * Zero-based indices parsed from the level name and returned by getLevel and getVillage.
     */
    private int levelNo;
    private int villageNo;
    private byte previousLevel;


    /**
     * Draws a random level from the current tournament's LEVELS_V2 row, skipping the previous
     * index, and returns its name padded to two village digits: "6-06" becomes "06-06", while
     * "26-13" is returned as is. It overwrites level and level_rotation_index but does not save
     * previousLevel.
     */
    public String getFakeOpponentLevelName() {
        level_rotation_index = (byte)(tournamentZone.getTournamentId() % LEVELS_V2.length);
        Random generator = new Random();
        // The redraw loop runs at most once in practice when previousLevel is -1 or beyond the row
        // length, because no drawn index can equal it.
        do {
            level = (byte) generator.nextInt(LEVELS_V2[level_rotation_index].length);
        } while (level == previousLevel);
        String levelName = LEVELS_V2[level_rotation_index][level];
        if (levelName.length() > 4) {
            return levelName;
        } else {
            return "0" + levelName;
        }
    }

    /**
     * Host side of level selection, called from onStartGame once opponentUser is set. It draws a
     * level from LEVELS, and for a version-2 opponent redraws from LEVELS_V2, then persists the
     * choice, takes the native seed and sends the map-select message. Both account and
     * opponentUser must be non-null.
     */
    public void initMap() {
        Log.i(TAG, "initMap, id=" + tournamentZone.getTournamentId());
        Random generator = new Random();

        // Example: tournament id 12 with five LEVELS rows gives 12 % 5 = 2, the third row.
        level_rotation_index = (byte) (tournamentZone.getTournamentId() % LEVELS.length);
        do {
            level = (byte) generator.nextInt(LEVELS[level_rotation_index].length);
        } while (level == previousLevel);
        String level_name = LEVELS[level_rotation_index][level];
        // Example: "16-01" gives levelNo 0 and villageNo 15.
        levelNo = Integer.parseInt(level_name.split("-")[1]) - 1;
        villageNo = Integer.parseInt(LEVELS[level_rotation_index][level].split("-")[0]) - 1;
        boolean old_version = true;
        Log.i(TAG, "initMap, TournamentZone.ServerVersion==2  opponentUser.version==" + opponentUser.version);
        if (opponentUser.version == 2) {
            old_version = false;

            level_rotation_index = (byte)(tournamentZone.getTournamentId() % LEVELS_V2.length);
            do {
                level = (byte) generator.nextInt(LEVELS_V2[level_rotation_index].length);
            } while (level == previousLevel);
            level_name = LEVELS_V2[level_rotation_index][level];
            levelNo = Integer.parseInt(level_name.split("-")[1]) - 1;
            villageNo = Integer.parseInt(LEVELS_V2[level_rotation_index][level].split("-")[0]) - 1;
        }

        Log.i(TAG, "initMap, ver=" + (old_version ? 1 : 2) + " level=" + level + ", level_rotation_index=" + level_rotation_index + ", " + (villageNo + 1) + "-" + (levelNo + 1));
        SharedPreferences sharedPreferences = context.getSharedPreferences("multiplayer", Context.MODE_PRIVATE);
        // The chosen level is kept as previousLevel, so the next match does not repeat it.
        previousLevel = level;
        sharedPreferences.edit().putInt("previousLevel", previousLevel).apply();
        Log.d(TAG, "selected level " + level);
        // Holds handleMessage off until the map message has been sent, so an incoming confirm
        // cannot be checked against a half-set state.
        isProcessing = true;

        // The same seed is applied on the other device by readMap through nativeSetSeed.
        int seed = MyActivity.nativeGetSeed();
        Log.d(TAG, "selected seed " + seed);
        // The host accepts an incoming confirm in handleMessage only while it is still in
        // STATE_MAP_SELECT.
        currentState = STATE_MAP_SELECT;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream msgToSend = new DataOutputStream(stream);
        try {
            // Layout: first byte 8 with levelNo and villageNo (version 2) or 3 with level and row
            // index (version 1), then int seed, int own rating, int subscription status, then the
            // username bytes. The name must come last because readers take every remaining byte as
            // the name.
            if (!old_version) {
                msgToSend.writeByte(STATE_MAP_SELECT_V2);
                msgToSend.writeByte(levelNo);
                msgToSend.writeByte(villageNo);
            } else {
                msgToSend.writeByte(currentState);
                msgToSend.writeByte(level);
                msgToSend.writeByte(level_rotation_index);
            }
            msgToSend.writeInt(seed);
            msgToSend.writeInt(account.score);
            msgToSend.writeInt(MyActivity.getSubscriptionStatus());
            msgToSend.write(Utils.getBytesUsername(account.username));
        } catch (Exception e) {
            Log.e(TAG, "Don't send level!", e);
            currentState = BREAK_CONNECTION;
            doLeaveRoom();
        }
        byte[] levelData = stream.toByteArray();
        tournamentZone.sendData(levelData);
        isProcessing = false;
    }

    /**
     * Peer side of level selection. Version 1 reads the row and index and looks the name up in
     * LEVELS; version 2 reads levelNo and villageNo directly. It then applies the seed and records
     * the host's rating, subscription status and name. The reply echoes the same two bytes with
     * this player's rating, subscription and name, but no seed, and the host checks those bytes
     * against its own choice.
     */
    public void readMap(DataInputStream stream, int version) throws Exception {
        Log.i(TAG, "readMap");
        isProcessing = true;
        // Stays STATE_MAP_CONFIRM until the host's one-byte STATE_MAP_CONFIRM reply starts the
        // game in handleMessage.
        currentState = STATE_MAP_CONFIRM;
        boolean old_version = version == 1;
        if (old_version) {
            level = stream.readByte();
            level_rotation_index = stream.readByte();
            levelNo = Integer.parseInt(LEVELS[level_rotation_index][level].split("-")[1]) - 1;
            villageNo = Integer.parseInt(LEVELS[level_rotation_index][level].split("-")[0]) - 1;
        } else {
            levelNo = stream.readByte();
            villageNo = stream.readByte();
        }

        previousLevel = level;
        SharedPreferences sharedPreferences = context.getSharedPreferences("multiplayer", Context.MODE_PRIVATE);
        sharedPreferences.edit().putInt("previousLevel", previousLevel).apply();

        int seed = stream.readInt();
        Log.i(TAG, "seed=" + seed + ", ver=" + version + ", level=" + level + ", level_rotation_index=" + level_rotation_index + " levelName=" + (villageNo+1) + "-" + (levelNo+1));
        MyActivity.nativeSetSeed(seed);
        int score = stream.readInt();
        opponentSubscriptionStatus = stream.readInt();
        List<Byte> name = new ArrayList<>();
        // On a byte-array stream available() is the count of unread bytes, so this loop consumes
        // everything left as the name.
        while (stream.available() != 0) {
            name.add(stream.readByte());
        }
        opponentName = Utils.getUsernameFromBytes(Utils.getArray(name));
        opponentScore = score;

        ByteArrayOutputStream levelStream = new ByteArrayOutputStream();
        DataOutputStream msgToSend = new DataOutputStream(levelStream);
        Log.i(TAG, "opponentSubscriptionStatus=" + opponentSubscriptionStatus + ", opponentName=" + opponentName + ", opponentScore=" + opponentScore);
        try {
            if (old_version) {
                msgToSend.writeByte(currentState);
                msgToSend.writeByte(level);
                msgToSend.writeByte(level_rotation_index);
            } else {
                msgToSend.writeByte(STATE_MAP_CONFIRM_V2);
                msgToSend.writeByte(levelNo);
                msgToSend.writeByte(villageNo);
            }
            msgToSend.writeInt(account.score);
            msgToSend.writeInt(MyActivity.getSubscriptionStatus());
            msgToSend.write(Utils.getBytesUsername(account.username));
        } catch (Exception e) {
            Log.e(TAG, "Don't read level!", e);
            currentState = BREAK_CONNECTION;
            doLeaveRoom();
        }
        byte[] levelData = levelStream.toByteArray();
        tournamentZone.sendData(levelData);
        isProcessing = false;
    }

    public boolean isLogined() {
        Log.i(TAG, "isLogined=" + state);
        return state == State.Logined;
    }

    /**
     * Synchronized login state machine. From Unknown it marks Connected and logs in during the
     * same call if the client is already connected; otherwise it connects and returns, and
     * onConnect calls back in. ConnectWaiting and LoginWaiting fall through all branches, so
     * repeated calls do not start a second connect or login. IncorectVersion only asks native code
     * to prompt for an update.
     */
    public synchronized void doLogin() {
        Log.i(TAG, "doLogin, state=" + state);
        // -1 from getNetworkState means no network; nothing is queued or started, and queued
        // requests wait for a later doLogin.
        if (MyActivity.getNetworkState() == -1) {
            Log.e(TAG, "MyActivity.getNetworkState()==-1");
            return;
        }
        if (state == State.IncorectVersion) {
            context.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    MyActivity.multiplayerNeedsUpdate();
                }
            });
        }
        if (state == State.Unknown) {
            if (tournamentZone.isConnected()) {
                state = State.Connected;
            } else {
                state = State.ConnectWaiting;
                tournamentZone.connect();
                return; // onConnect logs in
            }
        }
        if (state == State.Connected) {
            String uniqueIdentifier = getSavedUniqueIdentifier();
            Utils.cacheKey = uniqueIdentifier;
            String key = null;
            String name = null;
            MyActivity activity = MyActivity.getActivity();
            if (activity != null) {
                try {
                    // key and name stay null unless a game-services player is signed in, so login
                    // then relies on the unique identifier alone.
                    if (activity.gamePlayIsAuthenticated && activity.gamePlayPlayer != null) {
                        key = "GooglePlay_" + activity.gamePlayPlayer.getPlayerId();
                        name = activity.gamePlayPlayer.getDisplayName();

                        File fileFb = new File(context.getApplicationContext().getFilesDir(), "selfGoogleImg.png");
                        File fileMp = new File(context.getApplicationContext().getFilesDir(), mpImageFileName);

                        Log.i(TAG, "fileFb.exists()=" + fileFb.exists() + ", fileMp.exists()=" + fileMp.exists());

                        // The signed-in player's picture seeds the multiplayer image only when
                        // none exists, so an image already stored under mpImageFileName is kept.
                        if (fileFb.exists() && !fileMp.exists()) {
                            try {
                                Utils.copy(fileFb, fileMp);
                            } catch (Exception e) {
                                Log.e(TAG, "Utils.copy", e);
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Failed getCurrentPlayer", e);
                }
            }
            // Set before the request so that concurrent calls see LoginWaiting and do nothing;
            // onLogin moves on to Logined, IncorectVersion or back to Connected.
            state = State.LoginWaiting;
            tournamentZone.nonSignUpLogin(uniqueIdentifier, key, name);
        } else if (state == State.Logined) {
            context.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    MyActivity.cppGamePlayIsLoggedIn();
                }
            });
        }
    }

    public void startMultiplayer() {

    }

    /**
     * Non-null while inside a match room: set in onJoinRoom, cleared when this player leaves, on
     * logout and on disconnect.
     */
    private Room curRoom;

    /**
     * league is only recorded in lastLeague; the join request carries no league. When not logged
     * in, the join is queued, and the replay in onLogin joins only if account is already loaded.
     * When logged in, it refuses while a match is running, a room is held or no account is loaded.
     */
    public void startMultiplayerGame(int league) {
        Log.i(TAG, "startMultiplayerGame: " + league + ", state=" + state);
        lastLeague = league;
        if (state != State.Logined) {
            synchronized (callFunc) {
                callFunc.add(FuncType.joinRoom);
            }
            doLogin();
            return;
        }
        if (currentState != STATE_INIT || curRoom != null) {
            Log.e(TAG, "return!!!, currentState=" + currentState + ", curRoom=" + curRoom);
            return;
        }
        if (account == null) {
            Log.e(TAG, "return!!!, account == null");
            return;
        }
        currentState = STATE_INIT;
        tournamentZone.joinRoom();
    }

    /**
     * Same guards as startMultiplayerGame; code and playAgain are kept in fields so a replay after
     * login uses them.
     */
    public void startMultiplayerGameWithFriend(String code, boolean playAgain) {
        Log.i(TAG, "startMultiplayerGameWithFriend(code="+code+", playAgain="+playAgain+") state=" + state);
        lastFriendCode = code;
        lastPlayAgain = playAgain;
        if (state != State.Logined) {
            synchronized (callFunc) {
                callFunc.add(FuncType.joinRoomWithFriend);
            }
            doLogin();
            return;
        }
        if (currentState != STATE_INIT || curRoom != null) {
            Log.e(TAG, "return!!!, currentState=" + currentState + ", curRoom=" + curRoom);
            return;
        }
        if (account == null) {
            Log.e(TAG, "return!!!, account == null");
            return;
        }
        currentState = STATE_INIT;
        tournamentZone.joinRoomWithFriend(code, playAgain);
    }

    public int getMultiplayerState() {
        Log.i(TAG, "getMultiplayerState");
        return currentState;
    }

    /**
     * Only the most recent message received while the activity was inactive; an earlier deferred
     * message is replaced by a newer one.
     */
    private byte[] deferredHandleMessageData;

    /**
     * A score above the current account rating counts as a win and anything else as a loss, so
     * 1000 to 1016 is win 1, loss 0, and 1000 to 1000 is win 0, loss 1. The result goes to the
     * cache first, so it survives a failed send. When not logged in it is queued, and the replay
     * reads the cache back.
     */
    public void setNewRating(int league, int score) {
        Log.i(TAG, "setNewRating: " + league + ", score: " + score);
        if (account == null) {
            Log.e(TAG, "setNewRating account == null");
            return;
        }
        int win = 0;
        if (score - account.score > 0) {
            win = 1;
        }
        // |win − 1| turns 1 into 0 and 0 into 1, so exactly one of win and loss is 1.
        int loss = Math.abs(win - 1);
        account.score = score;
        account.win += win;
        account.loss += loss;
        Utils.setCache(context, account.score, win, loss, tournamentZone.getTournamentId());
        if (state == State.Logined) {
            tournamentZone.sendScore(account.score, win, loss);
        } else {
            synchronized (callFunc) {
                callFunc.add(FuncType.SendScore);
            }
            doLogin();
        }

    }

    public void getRanks() {
        Log.i(TAG, "getRanks");
    }

    /**
     * Bonus -1 makes sendGameMessage omit the bonus field.
     */
    public void doSendMessage(int group) {
        Log.i(TAG, "doSendMessage: " + group);
        sendGameMessage(group, -1);
    }

    public void doSendBonusMessage(int group, int bonusId) {
        Log.i(TAG, "doSendBonusMessage: " + group + ", bonus: " + bonusId);
        sendGameMessage(group, bonusId);
    }

    /**
     * currentState is reset before leaving, so onLeaveRoom returns early and does not report a win
     * for a room this player left.
     */
    public void doLeaveRoom() {
        Log.i(TAG, "doLeaveRoom");
        context.stopWaiting(true);
        currentState = STATE_INIT;
        tournamentZone.leaveRoom();
        stopIdleTimer();
    }

    /**
     * Starts a login if needed as a side effect, but answers at once from curRoom.
     */
    public boolean isRoomConnected() {
        Log.i(TAG, "isRoomConnected: " + state);
        if (state != State.Logined) {
            doLogin();
        }
        return curRoom != null;
    }

    private Account account;

    /**
     * Before onAccount loads the account, the defaults are "?" and a rating of 1000.
     */
    public String getMultiplayerUserName() {
        Log.i(TAG, "getMultiplayerUserName");
        if (account != null) {
            return account.username;
        }
        return "?";
    }

    public int getMultiplayerUserRating() {
        Log.i(TAG, "getMultiplayerUserRating");
        if (account != null) {
            return account.score;
        }
        return 1000;
    }

    public int getMultiplayerOpponentRating() {
        Log.i(TAG, "getMultiplayerOpponentRating");
        return opponentScore;
    }

    /**
     * Reads opponentUser from the start-game list, not opponentName from the map messages.
     */
    public String getMultiplayerOpponentName(){
        Log.i(TAG, "getMultiplayerOpponentName");
        if (opponentUser != null && opponentUser.username != null) {
            return opponentUser.username;
        }
        return "xx";
    }

    public int getMultiplayerOpponentSubscriptionStatus(){
        Log.i(TAG, "getMultiplayerOpponentSubscriptionStatus");
        return 0;
    }

    public int getLeagueId() {
        Log.i(TAG, "getLeagueId");
        return 5;
    }

    public int getVillage() {
        int res = villageNo;
        Log.i(TAG, "getVillage: " + res + ", level=" + level + ", ind=" + level_rotation_index);
        return res;
    }

    public int getLevel() {
        Log.i(TAG, "getLevel");
        return levelNo;
    }

    public String getMultiplayerOpponentImgHref() {
        return "";
    }

    public boolean isServer() {
        return false;
    }

    public void onDisconnectedFromRoom(){
    }

    public void setUpAsServer() {
    }

    public void setUpAsClient() {
    }

    public void onLeftRoom() {

    }

    /**
     * Synchronized list. Adds and the replay loop also lock on the list itself, so an entry cannot
     * be added between the replay and the clear and then be lost.
     */
    private List<FuncType> callFunc = Collections.synchronizedList(new ArrayList<FuncType>());

    /**
     * requestId is only logged; the answer comes back through onAccount as nativeUserJson.
     */
    public void getUserJson(int requestId) {
        Log.i(TAG, "getUserJson: " + requestId + ", state=" + state);
        if (state == State.Logined) {
            tournamentZone.getAccount();
        } else {
            synchronized (callFunc) {
                callFunc.add(FuncType.GetAccaunt);
            }
            doLogin();
        }
    }


    public void updateLeaderboard(int count, int score) {
        Log.i(TAG, "updateLeaderboard: " + count + ", " + score);
    }

    public void startDownloadUserImageById(String userId) {
        Log.i(TAG, "startDownloadUserImageById: " + userId);
    }

    /**
     * Equivalent to getPreviousTournament(0), including queuing id 0 for replay.
     */
    public void getPreviousTournament() {
        Log.i(TAG, "getPreviousTournament");
        if(state != State.Logined) {
            synchronized (callFunc) {
                historyTournamentId = 0;
                callFunc.add(FuncType.getHistoryTournament);
            }
            doLogin();
            return;
        }
            tournamentZone.getHistoryTournament(0);
    }

    public void getCurrentTournament(int prev, int place) {
        // A negative place means "my own position", which reads account.place, or 0 (as the
        // replay in onLogin uses) while the account is not loaded yet.
        if(place < 0) {
            place = account != null ? account.place : 0;
        }
        // When queued, prev and place are not kept; the replay in onLogin asks for account.place
        // with direction 0.
        if(state != State.Logined) {
            synchronized (callFunc) {
                callFunc.add(FuncType.getCurrentTournamentPage);
            }
            doLogin();
            return;
        }
        Log.i(TAG, "getCurrentTournament: dir=" + prev + ", place=" + place);
        tournamentZone.getCurrentTournamentPage(place, prev);
    }


    /**
     * Only the last next value is stored, so several queued history requests all fetch the same
     * page.
     */
    public void getPreviousTournament(int next) {
        Log.i(TAG, "getPreviousTournament: " + next+", "+tournamentZone.isConnected());
        if(state != State.Logined) {
            synchronized (callFunc) {
                historyTournamentId = next;
                callFunc.add(FuncType.getHistoryTournament);
            }
            doLogin();
            return;
        }
        tournamentZone.getHistoryTournament(next);
    }

    /**
     * A positive place stored in the tournaments preferences is reported right away without
     * contacting the server. Otherwise it asks the server only when the account is unknown or
     * shows a pending reward. The answer arrives in onReward.
     */
    public void checkReward() {
        Log.i(TAG, "checkReward");
        SharedPreferences sharedPreferences = context.getSharedPreferences("tournaments", Context.MODE_PRIVATE);
        int place = sharedPreferences.getInt("place", -1);
        int lastId = sharedPreferences.getInt("tournamentID", -1);
        if (place > 0) {
            MyActivity.onRewardObtained(place, lastId);
            return;
        }
        if(state != State.Logined) {
            synchronized (callFunc) {
                callFunc.add(FuncType.getReward);
            }
            doLogin();
            return;
        }
        if(tournamentZone != null && (account == null || account.reward > 0)) {
            tournamentZone.getReward();
        }

    }

    public void initTournaments() {
        Log.i(TAG, "initTournaments");
        doLogin();
    }

    public int multiplayerInited() {
        Log.i(TAG, "multiplayerInited, state=" + state);
        doLogin();
        return 1;
    }

    /**
     * The id and the onlyLast flag are kept for the replay; the result arrives in onMagicGetScore.
     */
    public void GetCurrentMagic(boolean onlyLast, int current_magic) {
        Log.i(TAG, "GetCurrentMagic, state=" + state);
        if(state != State.Logined) {
            synchronized (callFunc) {
                magicGetId = current_magic;
                magicOnlyLast = onlyLast;
                callFunc.add(FuncType.MagicGet);
            }
            doLogin();
            return;
        }
        tournamentZone.getMagicState(onlyLast, current_magic);
    }

    /**
     * If currentMagicId is still 0 after the preference lookup, 0 is sent. Without an activity the
     * score is dropped, neither sent nor queued.
     */
    public void SendMagicScore(int score, int tierId) {
        Log.i(TAG, "SendMagicScore, score=" + score + ", level=" + tierId + ", currentMagicId=" + currentMagicId);
        if (currentMagicId == 0) {
            MyActivity activity = MyActivity.getActivity();
            if (activity == null) {
                return;
            }
            currentMagicId = activity.getSharedPreferences("multiplayer", Context.MODE_PRIVATE).getInt("currentMagicId", 0);
        }

        if(state != State.Logined) {
            synchronized (callFunc) {
                magicSendScore = score;
                magicSendLevel = tierId;
                callFunc.add(FuncType.MagicSendScore);
            }
            doLogin();
            return;
        }
        tournamentZone.getMagicSend(score, tierId, BillingHelper.getSubscriptionStatus(), currentMagicId);
    }
    
    /**
     * Returns the exception text for logging, or "null" when there is no exception.
     */
    private String logEx(String from, CustomException ex) {
        return logEx(from, ex, false);
    }

    public boolean isP2Pconnect;
    /**
     * Host rating taken from the map messages; onDisconnect and setPenaltyScoreToCache use it to
     * work out the penalty rating.
     */
    public int opponentScore;
    public int opponentSubscriptionStatus;
    private UserSimple opponentUser;
    public String userImgHref;
    public String opponentHref;
    public String opponentName;

    private String logEx(String from, CustomException ex, boolean disableCustomLog) {
        if (ex != null) {
            if (!disableCustomLog) {
                Map<String, String> params = new HashMap<>();
                params.put("func", from);
                params.put("ex", ex.toString(context));
            }
        }
        return ex != null ? ex.toString(context) : "null";
    }

    /**
     * Uploads the profile image as Base64 when it differs from the server's preview. If the
     * encoding exceeds 64000 characters, the image is scaled once to 90 % and re-encoded, and the
     * result is used even if it is still large. Base64.DEFAULT also adds line breaks, so a
     * 48000-byte file encodes to 64000 characters plus about 842 newlines and gets scaled. account
     * must be loaded.
     */
    private void updateImage() {
        File fileMp = new File(context.getApplicationContext().getFilesDir(), mpImageFileName);
        Log.i(TAG, "updateImage: fileMp.exists(): " + fileMp.exists());
        if (fileMp.exists()) {
            String image = null;
            try {
                byte buffer[];
                FileInputStream input = new FileInputStream(fileMp);
                buffer = new byte[(int)fileMp.length()];
                input.read(buffer);
                input.close();
                Log.i(TAG, "file.length=" + buffer.length);
                image = Base64.encodeToString(buffer, Base64.DEFAULT);
                Log.i(TAG, "updateImage, image=" + image.length());
                if (image.length() > 64000) {
                    fileMp.delete();
                    // Scaling happens only once. PNG is lossless, so the size drop comes from the
                    // 0.9 factor, for example 1000×800 becoming 900×720.
                    Bitmap bm = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
                    float scale = 0.9f;
                    Bitmap scaled = Bitmap.createScaledBitmap(bm, (int)(bm.getWidth()*scale), (int)(bm.getHeight()*scale), false);
                    Log.i(TAG, "bm.getWidth()="+bm.getWidth()+", bm.getHeight()="+bm.getHeight());

                    {
                        FileOutputStream out = context.openFileOutput(mpImageFileName, Context.MODE_PRIVATE);
                        scaled.compress(Bitmap.CompressFormat.PNG, 90, out);
                        out.close();
                    }
                    fileMp = new File(context.getApplicationContext().getFilesDir(), mpImageFileName);
                    FileInputStream input2 = new FileInputStream(fileMp);
                    buffer = new byte[(int)fileMp.length()];
                    input2.read(buffer);
                    input2.close();
                    image = Base64.encodeToString(buffer, Base64.DEFAULT);
                    Log.i(TAG, "updateImage, image2=" + image.length());
                }
            } catch (Exception ex){
                Log.e(TAG, "updateImage", ex);
            }
            Log.i(TAG, "image != null: " + (image != null));
            // Skips the upload when the server already holds the same encoded image, which avoids
            // re-sending it on every account fetch.
            if (image != null && (this.account.imagePreview == null || this.account.imagePreview.isEmpty() || !image.equals(this.account.imagePreview))) {
                Log.i(TAG, "tournamentZone.setImage");
                tournamentZone.setImage(image);
            }
        }
    }

    /**
     * account.imageUrl is stored without a scheme, so one is prefixed here.
     */
    private String getImgHref(String href) {
        return "http://" + href;
    }

    /**
     * Uses the local image when a non-empty file exists; otherwise it starts an ImageDownloader,
     * which reports back through onCompleted and onChangedImage.
     */
    private void downloadImage(){
        userImgHref = getImgHref(account.imageUrl);
        Log.i(TAG, "userImgHref=" + userImgHref);
        File fileMp = new File(context.getApplicationContext().getFilesDir(), mpImageFileName);

        Log.i(TAG, "downloadImage=" + fileMp.exists() + ", size=" + fileMp.length());
        if (fileMp.exists() && fileMp.length() > 0) {
            context.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    MyActivity.nativeSelfImageLoaded();
                }});
        } else {
            Log.i(TAG, "Start image download");
            ImageDownloader downloader = new ImageDownloader();
            downloader.setContext(context);
            downloader.setDownloaderListener(this);
            downloader.setImageChangedListener(this);
            downloader.execute(userImgHref);
        }

    }

    /**
     * Writes the server's Base64 preview over the local profile image and tells native code it can
     * reload it; a decode or write failure is only logged.
     */
    private void saveImage() {
        try {
            Log.i(TAG, "saveImage: " + account.imagePreview);
            byte[] data = Base64.decode(account.imagePreview, Base64.DEFAULT);
            Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
            {
                FileOutputStream out = context.openFileOutput(mpImageFileName, Context.MODE_PRIVATE);
                bm.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
            }

            context.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    MyActivity.nativeSelfImageLoaded();
                }});
        } catch (Exception ex) {
            Log.e(TAG, "saveImage", ex);
        }
    }

    /**
     * Writes the opponent's preview only when it decodes to a bitmap. onJoinRoom deletes the old
     * file, so an opponent without a preview leaves no picture from the previous match.
     */
    private void saveOpponentImage() {
        try {
            Log.i(TAG, "saveOpponentImage");
            if (opponentUser.imagePreview != null && !opponentUser.imagePreview.isEmpty()) {
                byte[] data = Base64.decode(opponentUser.imagePreview, Base64.DEFAULT);
                Log.i(TAG, "data: " + data.length);
                Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
                Log.i(TAG, "bmp: " + bm);
                if (bm != null) {
                    FileOutputStream out = context.openFileOutput("opponentGoogleImg.png", Context.MODE_PRIVATE);
                    bm.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "saveOpponentImage", ex);
        }
    }

    @Override
    public void onChangedImage() {
        context.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                MyActivity.nativeSelfImageLoaded();
            }});
    }

    /**
     * Native code is told only when the download was actually saved.
     */
    @Override
    public void onCompleted(boolean saved) {
        Log.i(TAG, "downloadImage.onCompleted: " + saved);
        if (saved) {
            context.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    MyActivity.nativeSelfImageLoaded();
                }});
        }
    }

    /**
     * Second step of the login chain started by doLogin from Unknown.
     */
    @Override
    public void onConnect() {
        Log.i(TAG, "onConnect");

        state = State.Connected;
        doLogin();
    }

    /**
     * A disconnect in mid-game ends the match as lost on the native side. In a tournament room it
     * also caches the same penalty loss as setPenaltyScoreToCache, so it is sent after
     * reconnecting. Resetting state to Unknown makes the next doLogin reconnect from scratch.
     */
    @Override
    public void onDisconnect(CustomException e) {
        state = State.Unknown;
        Log.i(TAG, "onDisconnect: " + logEx("onDisconnect", e, true));
        if (currentState == STATE_PLAYING){
            Log.i(TAG, "nativeSetMultiplayerGameState1 STATE_GAMEOVER tournamentZone.lastJoinRoomType=" + tournamentZone.lastJoinRoomType);
            MyActivity.nativeSetMultiplayerGameState(STATE_GAMEOVER);
            if (tournamentZone.lastJoinRoomType == TournamentZone.JoinRoomType.TOURNAMENT) {
                int cache = calculateRaiting(-1, account.score, opponentScore);
                Utils.setCache(context, cache, 0, 1, tournamentZone.tournamentId);
            }
        }
        curRoom = null;
        context.stopWaiting(true);
        stopIdleTimer();
    }

    /**
     * On success, queued requests run in their queued order and the queue is emptied. Error code 2
     * sets IncorectVersion, so later doLogin calls only prompt for an update. Other errors return
     * to Connected, so the next doLogin retries the login on the same connection. The queue is
     * kept on failure.
     */
    @Override
    public void onLogin(CustomException e) {
        Log.i(TAG, "onLogin: " + logEx("onLogin", e));
        if (e == null) {
            state = State.Logined;
            synchronized (callFunc) {
                for (FuncType type : callFunc) {
                    Log.i(TAG, "call: " + type);
                    if (type == FuncType.GetAccaunt) {
                        tournamentZone.getAccount();
                    } else if (type == FuncType.joinRoom) {
                        // Joins are skipped while the account is unknown, since
                        // startMultiplayerGame needs it for the match.
                        if(account != null) {
                            tournamentZone.joinRoom();
                        }
                    } else if (type == FuncType.joinRoomWithFriend) {
                        if(account != null) {
                            tournamentZone.joinRoomWithFriend(lastFriendCode, lastPlayAgain);
                        }
                    } else if(type == FuncType.getHistoryTournament) {
                        tournamentZone.getHistoryTournament(historyTournamentId);
                    } else if(type == FuncType.getCurrentTournamentPage) {
                        int place = 0;
                        if(account != null) {
                            place = account.place;
                        }
                        tournamentZone.getCurrentTournamentPage(place, 0);
                    } else if(type == FuncType.getReward) {
                        tournamentZone.getReward();
                    } else if(type == FuncType.SendScore) {
                        // A queued score is resent only when the cache belongs to the current
                        // tournament; the values come from the cache setNewRating wrote.
                        if(tournamentZone.tournamentId == Utils.getCacheTournamentID(context)) {
                            Log.d(TAG, "Cache is not empty");
                            account.score = Utils.getCache(context);
                            int win = Utils.getCacheWin(context);
                            account.win += win;
                            int loss = Utils.getCacheLoss(context);
                            account.loss += loss;
                            tournamentZone.sendScore(account.score, win, loss);
                        }
                    } else if(type == FuncType.MagicGet) {
                        tournamentZone.getMagicState(magicOnlyLast, magicGetId);
                    } else if(type == FuncType.MagicSendScore) {
                        tournamentZone.getMagicSend(magicSendScore, magicSendLevel, BillingHelper.getSubscriptionStatus(), currentMagicId);
                    } else if(type == FuncType.DeleteAccount) {
                        tournamentZone.deleteAccount();
                    }
                }
                callFunc.clear();
            }
        } else {
            if(e.code == 2) {
                state = State.IncorectVersion;
                context.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        MyActivity.nativeMultiplayerNeedsUpdate();
                    }
                });
            } else {
                state = State.Connected;
            }
        }
    }

    /**
     * Back to Connected, so the next doLogin logs in again without reconnecting.
     */
    @Override
    public void onLogout() {
        Log.i(TAG, "onLogout");
        state = State.Connected;
        curRoom = null;
        context.stopWaiting(true);
        stopIdleTimer();
    }

    /**
     * A cached score from the current tournament replaces the server's score and is resent, and a
     * cache from another tournament is discarded; for example, cache 41 against current 42 is
     * cleared. The account JSON then goes to native code, and updateImage decides whether to
     * upload the picture.
     */
    @Override
    public void onAccount(ISFSObject sfsObject, CustomException e) {
        Log.i(TAG, "onAccount: " + logEx("onAccount", e));
        if (e == null) {
            account = Account.getAccountFromSFSObject(sfsObject);
            if (Utils.checkCache(context)) {
                if (tournamentZone.tournamentId != Utils.getCacheTournamentID(context)) {
                    Log.d(TAG, "Cache from previous tournament");
                    Utils.clearCache(context);
                } else {
                    Log.d(TAG, "Cache is not empty");
                    account.score = Utils.getCache(context);
                    int win = Utils.getCacheWin(context);
                    account.win += win;
                    int loss = Utils.getCacheLoss(context);
                    account.loss += loss;
                    tournamentZone.sendScore(account.score, win, loss);
                }
            }
            final String json = account.toJson();
            Log.i(TAG, "account: " + json);
            context.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    MyActivity.nativeUserJson(json);
                }
            });
            updateImage();
        }
    }

    /**
     * Success clears the cache. Code 1060 also clears it and refetches the account so the local
     * rating matches the server. Other errors keep the cache for a later resend.
     */
    @Override
    public void onScoreSet(CustomException e) {
        Log.i(TAG, "onScoreSet: " + logEx("onScoreSet", e));
        if (e == null) {
            Utils.clearCache(context);
        } else if (e.code == 1060) {
            Utils.clearCache(context);
            synchronized (callFunc) {
                callFunc.add(FuncType.GetAccaunt);
            }
            doLogin();
        }
        
    }

    @Override
    public void onReward(final int place, final int lastId, CustomException e) {
        Log.i(TAG, "onReward: " + logEx("onReward", e));
        if (e == null && place > 0) {
            context.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    MyActivity.onRewardObtained(place, lastId);
                }
            });
        }
    }

    @Override
    public void onCurrentTournamentPage(ISFSObject sfsObject, CustomException e) {
        Log.i(TAG, "onCurrentTournamentPage: " + logEx("onCurrentTournamentPage", e));
        if (e == null) {
            TournamentPage updatedPage = TournamentPage.tournamentPageFromSFSObj(sfsObject);
            // Entries are sorted before conversion, so native code receives the page in sorted
            // order.
            updatedPage.sort();
            String json = updatedPage.toJson();
            Log.i(TAG, "next: " + updatedPage.getNext() + ", prev=" + updatedPage.getPrev());

            Log.i(TAG, "page: " + updatedPage);
            context.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    MyActivity.nativeLeaderboardJson(json);
                }});
        }
    }

    @Override
    public void onTournamentHistoryPage(ISFSObject sfsObject, CustomException e) {
        Log.i(TAG, "onTournamentHistoryPage: " + logEx("onTournamentHistoryPage", e));
        if (e == null) {
            TournamentPage page = TournamentPage.tournamentPageFromSFSObj(sfsObject);
            final String json = page.toJson();
            context.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    MyActivity.nativeOnPreviousTournamentJson(json);
                }});
        }
    }

    @Override
    public void onMagicSendScore(ISFSObject sfsObject, CustomException e) {
        Log.i(TAG, "onMagicSendScore: " + logEx("onMagicSendScore", e));
    }

    @Override
    public void onMagicGetScore(ISFSObject sfsObject, CustomException e) {
        Log.i(TAG, "onMagicGetScore: " + logEx("onMagicGetScore", e));
        if (e == null) {
            MagicPage page = MagicPage.magicPageFromSFSObj(sfsObject);
            // Saved to preferences so SendMagicScore has an id after a restart.
            currentMagicId = page.getMagicId();
            Log.i(TAG, "currentMagicId: " + currentMagicId);
            context.getSharedPreferences("multiplayer", Context.MODE_PRIVATE).edit().putInt("currentMagicId", currentMagicId).apply();
            final String json = page.toJson();
            Log.i(TAG, "jsonMagic: " + json);
            context.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    MyActivity.nativeOnMagicGetJson(json);
                }});
        }
    }

    @Override
    public void onJoinRoom(Room room, CustomException e) {
        Log.i(TAG, "onJoinRoom: " + logEx("onJoinRoom", e));
        if (e == null) {
            curRoom = room;
            Log.i(TAG, "curRoom: " + curRoom.getName() + ", " + curRoom.getUserCount());
            File file = new File(context.getApplicationContext().getFilesDir(), "opponentGoogleImg.png");
            // Removes the previous opponent's picture; onStartGame writes the new one.
            if (file.exists()) file.delete();
        }
    }

    /**
     * curRoom is cleared only when this player left. If currentState is STATE_INIT, nothing is
     * reported, which covers leaving through doLeaveRoom. Otherwise the GL thread reports a win if
     * the match was still being played when the opponent left; the state is checked again there
     * because it can change before the runnable runs.
     */
    @Override
    public void onLeaveRoom(boolean byMe) {
        Log.i(TAG, "onLeaveRoom, isMe=" + byMe + ", currentState=" + currentState);
        if (byMe) {
            curRoom = null;
        }
        stopIdleTimer();
        context.stopWaiting(true);
        context.stopKeepingScreenOn();
        if (currentState == STATE_INIT) {
            Log.i(TAG, "onLeaveRoom return");
            return;
        }

        context.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                if (currentState == STATE_PLAYING) {
                    Log.i(TAG, "nativeSetMultiplayerGameState STATE_WON");
                    MyActivity.nativeSetMultiplayerGameState(STATE_WON);
                }
            }
        });
    }

    /**
     * Entry 0 of players is the host and entry 1 the peer; the one whose id matches account.id
     * decides this device's role. The host then chooses the map in initMap, while the peer waits
     * for the map-select message. Any exception, such as a missing entry or no account, marks
     * BREAK_CONNECTION and leaves the room.
     */
    @Override
    public void onStartGame(SFSArray players) {
        Log.i(TAG, "onStartGame MyActivity.isActive="+ MyActivity.isActive +" this.currentState="+currentState);
        MyActivity activity = MyActivity.getActivity();
        if (activity != null) {
            Log.i(TAG, "call stopWaiting() 5");
            activity.stopWaiting();
            activity.startWaiting2();
        }

        try {
            currentState = STATE_INIT;
            SFSObject serverObject = (SFSObject) players.getSFSObject(0);
            SFSObject clientObject = (SFSObject) players.getSFSObject(1);
            UserSimple serverUser = UserSimple.getUserSimpleFromSFSObject(serverObject);
            UserSimple clientUser = UserSimple.getUserSimpleFromSFSObject(clientObject);
            Log.i(TAG, "clientUser: " + clientUser);
            Log.i(TAG, "serverUser: " + serverUser);
            if (serverUser.id == account.id) {
                Log.i(TAG, "isServer = true");
                isServer = true;
                opponentUser = clientUser;
                saveOpponentImage();
                initMap();
            } else if (clientUser.id == account.id) {
                Log.i(TAG, "isServer = false");
                isServer = false;
                opponentUser = serverUser;
                saveOpponentImage();
            } else {
                Log.e(TAG, "Unknown user: " + account.id);
            }
        } catch (Exception ex){
            Log.e(TAG, "onStartGame", ex);
            currentState = BREAK_CONNECTION;
            breakConnection();
        }
    }

    /**
     * Handling runs on the GL thread; any exception from handleMessage is logged there and the
     * message is dropped.
     */
    @Override
    public void onData(byte[] data) {
        final byte[] msg = data;
        Log.i(TAG, "onData, len=" + data.length);
        context.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                try {
                    handleMessage(msg);
                } catch (Exception ex) {
                    Log.e(TAG, "onData error", ex);
                }
            }
        });
    }

    private void breakConnection() {
        doLeaveRoom();
    }

    /**
     * Handles the stored message on the GL thread and then clears it.
     */
    public void handleMessageOnResume() {
        if (deferredHandleMessageData != null) {
            context.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        handleMessage(deferredHandleMessageData);
                        Log.i(TAG, "handleMessage(deferredHandleMessageData); (length=" + deferredHandleMessageData.length + ")  byte[0]=" + deferredHandleMessageData[0]);
                    } catch (Exception ex) {
                        Log.e(TAG, "onData error", ex);
                    }
                    deferredHandleMessageData = null;
                }
            });
        }
    }

    /**
     * Dispatches on the first byte. 0 is either the start signal while awaiting confirmation or an
     * opponent move. 3 or 8 are read by the peer as map selection, and 4 or 9 are checked by the
     * host as confirmation. A single 4 starts the game on the peer, and 7 leaves the room; other
     * codes are ignored. While the activity is inactive, the message is stored for
     * handleMessageOnResume.
     */
    public void handleMessage(byte[] message) throws IOException {
        if (!MyActivity.isActive) {
            deferredHandleMessageData = message;
            Log.i(TAG, "deferredHandleMessageData = message; (length=" + message.length + ")  byte[0]=" + message[0]);
            return;
        }
        // Waits for initMap or readMap to finish, so a confirm is never compared against a
        // half-written selection.
        while (isProcessing) {
            try {
                Log.i(TAG, "processing " + isProcessing);
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
                Log.e(TAG, "InterruptedException at the handleMessage", ex);
            }
        }
        ByteArrayInputStream inputStream = new ByteArrayInputStream(message);
        DataInputStream data = new DataInputStream(inputStream);
        final byte incomingState = data.readByte();
        Log.i(TAG, "IncomingState " + incomingState);

        if (incomingState == STATE_PLAYING) {
            if (currentState == STATE_MAP_CONFIRM) {
                currentState = STATE_PLAYING;
            } else {
                // A move carries the opponent's group value; 0 means the opponent has finished, so
                // this side is marked as having lost. Example: the five bytes 0,0,0,0,3 pass 3 to
                // setObtainedMessage, and the missing bonus makes readInt throw, which is caught.
                final int obtainedMsg = data.readInt();
                context.setObtainedMessage(obtainedMsg);
                if (obtainedMsg == 0) {
                    currentState = STATE_GAMEOVER;
                    Log.i(TAG, "opponentDices=0, currentState = STATE_GAMEOVER");
                }
                // the bonus value is optional in the message
                try {
                    int obtainedBonusMsg = data.readInt();
                    if (obtainedBonusMsg >= 0) {
                        context.setObtainedBonusMessage(obtainedBonusMsg);
                    }
                } catch (Exception ex) {
                }
            }
            return;
        }

        // Only the peer accepts map selection; a host receiving one ignores it.
        if ((incomingState == STATE_MAP_SELECT || incomingState == STATE_MAP_SELECT_V2) && !isServer) {
            try {
                Log.i(TAG, "Attempt to read map");
                readMap(data, incomingState == STATE_MAP_SELECT ? 1 : 2);
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ex) {
                    Log.e(TAG, "InterruptedException", ex);
                    currentState = BREAK_CONNECTION;
                    breakConnection();
                }
            } catch (Exception e) {
                Log.e(TAG, "Don't read map!", e);
                currentState = BREAK_CONNECTION;
                breakConnection();
                return;
            }
        } else if ((incomingState == STATE_MAP_CONFIRM || incomingState == STATE_MAP_CONFIRM_V2) && isServer) {

            if(incomingState == STATE_MAP_CONFIRM_V2) {
                byte incoming_levelNo = data.readByte();
                byte incoming_villageNo = data.readByte();

                // The echo must match the levelNo and villageNo the host sent, and the host must
                // still be in STATE_MAP_SELECT; any mismatch ends the match.
                if ((currentState != STATE_MAP_SELECT || levelNo != incoming_levelNo || villageNo != incoming_villageNo)) {
                    if (currentState != STATE_MAP_SELECT) {
                        Log.i(TAG, "CurrentState!=STATE_MAP_SELECT: " + currentState);
                    }
                    if (levelNo != incoming_levelNo) {
                        Log.i(TAG, "MapNumber!=IncomingMapNumber: " + levelNo);
                    }
                    if (villageNo != incoming_villageNo) {
                        Log.i(TAG, "MapNumber!=IncomingVillageNumber: " + villageNo);
                    }
                    currentState = BREAK_CONNECTION;
                    breakConnection();
                    return;
                }
            } else {
                final byte incomingLevel = data.readByte();
                final byte incoming_level_rotation_index = data.readByte();
                Log.i(TAG, "incomingLevel = " + incomingLevel + ", level_rotation_index=" + incoming_level_rotation_index);
                // Version-1 echoes are checked against the level index and row instead.
                if ((currentState != STATE_MAP_SELECT || level != incomingLevel || level_rotation_index != incoming_level_rotation_index)) {
                    if (currentState != STATE_MAP_SELECT) {
                        Log.i(TAG, "CurrentState!=STATE_MAP_SELECT: " + currentState);
                    }
                    if (level != incomingLevel) {
                        Log.i(TAG, "MapNumber!=IncomingMapNumber: " + level);
                    }
                    if (level_rotation_index != incoming_level_rotation_index) {
                        Log.i(TAG, "level_rotation_index != incoming_level_rotation_index: " + level_rotation_index);
                    }
                    currentState = BREAK_CONNECTION;
                    breakConnection();
                    return;
                }
            }
            Log.i(TAG, "startImgExchange()");

            // After the two echoed bytes, the confirm carries the peer's rating, subscription
            // status and name bytes up to the end.
            int score = data.readInt();
            opponentSubscriptionStatus = data.readInt();
            List<Byte> name = new ArrayList<>();
            while (data.available() != 0) {
                name.add(data.readByte());
            }
            opponentName = Utils.getUsernameFromBytes(Utils.getArray(name));
            opponentScore = score;

            context.beginMPGame();
            currentState = STATE_PLAYING;
            // A single STATE_MAP_CONFIRM byte is enough, because the peer's matching branch only
            // starts the game.
            byte[] stateData = new byte[1];
            stateData[0] = STATE_MAP_CONFIRM;
            tournamentZone.sendData(stateData);

        } else if (incomingState == STATE_MAP_CONFIRM && !isServer) {
            context.beginMPGame();
            currentState = STATE_PLAYING;
        } else if (incomingState == BREAK_CONNECTION) {
            doLeaveRoom();
        }
    }


    /**
     * Layout: the currentState byte, an int group, and an int bonus only when bonus is 0 or more.
     * During play currentState is 0, so the receiver takes the move branch. Group 0 means this
     * player finished, so the local state becomes STATE_WON after sending, while the receiver sets
     * STATE_GAMEOVER.
     */
    private void sendGameMessage(int group, int bonus) {
        ByteArrayOutputStream msgStream = new ByteArrayOutputStream();
        DataOutputStream msgToSend = new DataOutputStream(msgStream);
        try {
            msgToSend.writeByte(currentState);
            msgToSend.writeInt(group);
            if (bonus >= 0)
                msgToSend.writeInt(bonus);
        } catch (Exception e) {
            Log.e(TAG, "Don't send Message!", e);
            currentState = BREAK_CONNECTION;
            breakConnection();
        }
        Log.i(TAG, "Sending Message !");
        byte[] msgData = msgStream.toByteArray();
        tournamentZone.sendData(msgData);

        if (group == 0){
            currentState = STATE_WON;
        }
    }


    private Timer idleTimer;

    /**
     * Restarts the ping timer: the first ping after 5 s, then every 5 s on the timer's own thread,
     * until stopIdleTimer runs on leave, logout or disconnect.
     */
    public void startIdleTimer() {
        stopIdleTimer();
        idleTimer = new Timer();
        idleTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.i(TAG, "-ping");
                tournamentZone.ping();
            }
        }, 5000, 5000);
    }

    public void stopIdleTimer() {
        if (idleTimer != null) {
            idleTimer.cancel();
            idleTimer = null;
        }
    }

    private static final String prefDebugServerSfs = "prefDebugServerSfs"; 

    /**
     * Stores the flag that isDebugServerPref reads back.
     */
    public static void setDebugServer(Context context, boolean isDebugServer) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("tournaments", Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean(prefDebugServerSfs, isDebugServer).apply();
    }

    /**
     * Once a client exists, disabled encryption counts as the debug server; before that, the
     * stored preference decides.
     */
    public boolean isDebugServer(Context context) {
        if (tournamentZone == null) {
            return isDebugServerPref(context);
        }
        return !tournamentZone.isUseEncryption();
    }

    public static boolean isDebugServerPref(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("tournaments", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(prefDebugServerSfs, false);
    }

    /**
     * Queued like the other requests; the replay in onLogin calls deleteAccount on the client.
     */
    public void deleteAccount(){
        if(state != State.Logined) {
            synchronized (callFunc) {
                callFunc.add(FuncType.DeleteAccount);
            }
            doLogin();
            return;
        }
        tournamentZone.deleteAccount();
    }

    /**
     * On success it logs out and removes the unique identifier, so the next login starts a new
     * identity. Native code learns the outcome on the GL thread. Without an activity the
     * identifier stays and nothing is reported, although the logout has already been requested.
     */
    @Override
    public void onDeleteAccount(final CustomException ex) {
        Log.i(TAG, "onDeleteAccount " + logEx("onDeleteAccount", ex));
        if (ex == null) {
            tournamentZone.logout();
        }
        MyActivity activity = MyActivity.getActivity();
        if (activity == null) {
            return;
        }
        if (ex == null) {
            deleteSavedUniqueIdentifier(activity);
        }
        activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                MyActivity.nativeOnDeleteAccount(ex == null);
            }
        });
    }

    @Override
    public void onJoinRoomWithFriend(ISFSObject sfsObject, CustomException e) {
        Log.i(TAG, "onJoinRoomWithFriend " + logEx("onJoinRoomWithFriend", e));
        if (e == null) {
            MyActivity activity = MyActivity.getActivity();
            if (activity != null) {
                // The code from the server's reply is handed to native code, which shows it to the
                // player.
                final String code = sfsObject.getText("code");
                Log.i(TAG, "nativeJoinRoomWithFriend " + code);
                activity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        MyActivity.nativeJoinRoomWithFriend(code);
                    }
                });
            }
        }
    }
}
