/*
 * Wraps a SmartFox client into one session object that connects, logs in, sends tournament, room
 * and score requests to server extension commands, and turns the events that come back into calls
 * on listener interfaces. The order is init, then connect; when encryption is on, a successful
 * connection first runs the crypto handshake and only its success calls onConnect. After login,
 * getAccount must be answered before sendScore can send, because the user_info reply is what
 * stores tournamentId. Server errors come back as one custom_exception command, and a numeric code
 * picks which listener callback gets the failure. Every listener is optional: each callback is
 * skipped while its field is null.
 */
package com.galsatix.tournaments_sfs;

import android.util.Log;

import com.galsatix.tournaments_sfs.utils.CustomException;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSArray;
import com.smartfoxserver.v2.entities.data.SFSObject;
import com.smartfoxserver.v2.exceptions.SFSException;

import java.util.Map;

import sfs2x.client.SmartFox;
import sfs2x.client.core.BaseEvent;
import sfs2x.client.core.IEventListener;
import sfs2x.client.core.SFSEvent;
import sfs2x.client.entities.Room;
import sfs2x.client.entities.User;
import sfs2x.client.requests.ExtensionRequest;
import sfs2x.client.requests.LeaveRoomRequest;
import sfs2x.client.requests.LoginRequest;
import sfs2x.client.requests.LogoutRequest;
import sfs2x.client.util.ConfigData;

/**
 * Implements IEventListener so the same instance is registered for every SmartFox event type in
 * init and receives them all through dispatch.
 */
public class TournamentZone implements IEventListener {

    /**
     * Sent as the ServerVersion parameter of nonSignUpLogin only; login does not send it.
     */
    public static final int ServerVersion = 2;

    final static String TAG = "cocos_mp_" + TournamentZone.class.getSimpleName();

    /**
     * Chooses between the two zone names in connect, login and nonSignUpLogin, so all three agree
     * on the zone.
     */
    private boolean TEST_SERVER = false;
    final static String ZONE_NAME = "VillageArenaZone";
    private String ZONE_TEST = "VillageArenaTestZone";

    /**
     * Command strings are matched by equals against the cmd argument of extension responses, and
     * used as the command of outgoing ExtensionRequests.
     */
    final static String CMD_EXCEPTION = "custom_exception";
    final static String CMD_USER_INFO = "user_info";
    final static String CMD_TOURNAMENT_SET = "tournament_set";
    final static String CMD_TOURNAMENT_GET = "tournament_get";
    final static String CMD_GET_PAST_TOP10 = "past_top_10";
    final static String CMD_PAST_TOP_10 = "past_top_10";
    final static String CMD_START_GAME = "start_game";
    final static String CMD_JOIN_ROOM = "join_room";
    final static String CMD_TOURNAMENT_REWARD_CHECK = "reward_check";
    final static String CMD_DATA = "data";
    final static String CMD_MAGIC_SEND = "magic_send_score";
    final static String CMD_MAGIC_GET = "magic_get_score";
    final static String CMD_PASSWORD_CHANGE = "change_password";

    /**
     * Written by joinRoom and joinRoomWithFriend before the request is sent, so the value is
     * already set when the resulting ROOM_JOIN event reaches the room listener; nothing in this
     * class reads it.
     */
    public JoinRoomType lastJoinRoomType = JoinRoomType.NONE;

    /**
     * Null before init and after destroy, and also after a connection loss while encryption is on;
     * connect recreates it in those cases.
     */
    SmartFox sfs;
    /**
     * Stays 0 until a user_info reply arrives while a tournament listener is set; sendScore
     * refuses to send while it is 0.
     */
    int tournamentId;

    /**
     * Kept across the teardown that a lost encrypted connection causes, so connect can pass it
     * back to init.
     */
    ConnectionListener connectionListener;
    LoginListener loginListener;
    RoomListener roomListener;
    TournamentListener tournamentListener;
    PasswordChangeListener passwordChangeListener;

    /**
     * Records which join request was sent last: NONE until a join is sent, TOURNAMENT from
     * joinRoom, WITH_FRIEND from joinRoomWithFriend.
     */
    public enum JoinRoomType{
        NONE, TOURNAMENT, WITH_FRIEND;
    }

    final boolean TEST_SERVER_2 = false;

    /**
     * Must be set before init, because init only registers the cryptoInit event when this is true,
     * and connect and the CONNECTION handler read it again later.
     */
    private boolean useEncryption = true;

    public void setUseEncryption(boolean useEncryption) {
        this.useEncryption = useEncryption;
    }

    public boolean isUseEncryption() {
        return useEncryption;
    }

    /**
     * Creates a fresh client and registers this object for each event type that processDispatch
     * handles; the connection listener given here is the one later reused by connect.
     */
    public void init(ConnectionListener connectionListener) {
        this.connectionListener = connectionListener;

        sfs = new SmartFox(false);

        sfs.addEventListener("connection",	                this);
        // Without this registration CRYPTO_INIT never arrives, so onConnect would never be called
        // on the encrypted path.
        if(useEncryption) {
            sfs.addEventListener("cryptoInit",             this);
        }
        sfs.addEventListener("connectionLost",              this);
        sfs.addEventListener("login",    					this);
        sfs.addEventListener("logout",    					this);
        sfs.addEventListener("loginError",                  this);
        sfs.addEventListener("roomJoin",                    this);
        sfs.addEventListener("userExitRoom",                this);
        sfs.addEventListener("extensionResponse",           this);

        Log.d(TAG, "SFS SmartFox created:" + sfs.isConnected() + " BlueBox enabled=" +sfs.useBlueBox());
    }

    /**
     * Reports false rather than failing when no client exists yet or it was torn down.
     */
    public boolean isConnected(){
        if(sfs == null){
            return false;
        }
        return sfs.isConnected();
    }

    public int getTournamentId() {
        return tournamentId;
    }

    /**
     * Does nothing when already connected; the result arrives later as a CONNECTION event, not as
     * a return value.
     */
    public void connect(){

        // Covers both a first call without init and a client dropped after an encrypted connection
        // loss.
        if(sfs == null){
            init(connectionListener);
        }

        if (!sfs.isConnected()) {
            Log.d(TAG, "SFS connect");
            // The encrypted path hands the client a full ConfigData that includes the zone, while
            // the plain path passes only host and port.
            if(useEncryption) {
                ConfigData cd = new ConfigData();
                cd.setHost("sfs.game-server.example");
                cd.setPort(Config.SFS_PORT);
                cd.setHttpPort(9933);
                cd.setHttpsPort(8443);
                cd.setZone(TEST_SERVER ? ZONE_TEST : ZONE_NAME);

                sfs.connect(cd);
            }else {
                sfs.connect("203.0.113.10", Config.SFS_PORT);
            }
        }
    }

    public void setTournamentListener(TournamentListener tournamentListener) {
        this.tournamentListener = tournamentListener;
    }

    public void removeTournamentListener() {
        this.tournamentListener = null;
    }

    public void setLoginListener(LoginListener loginListener) {
        this.loginListener = loginListener;
    }

    public void removeLoginListener() {
        this.loginListener = null;
    }

    public void removeConnectionListener() {
        this.connectionListener = null;
    }

    public void setRoomListener(RoomListener roomListener) {
        this.roomListener = roomListener;
    }

    public void removeRoomListener() {
        this.roomListener = null;
    }

    public void setPasswordChangeListener(PasswordChangeListener passwordChangeListener) {
        this.passwordChangeListener = passwordChangeListener;
    }

    public void removePasswordChangeListener() {
        this.passwordChangeListener = null;
    }

    /**
     * Points the login, room, tournament and password-change roles at one object; the connection
     * listener is left as it was.
     */
    public void setZoneListener(ZoneListener zoneListener) {
        this.loginListener = zoneListener;
        this.roomListener = zoneListener;
        this.tournamentListener = zoneListener;
        this.passwordChangeListener = zoneListener;
    }

    /**
     * Clears three roles; the password change listener stays set until
     * removePasswordChangeListener is called.
     */
    public void removeZoneListener() {
        this.loginListener = null;
        this.roomListener = null;
        this.tournamentListener = null;
    }

    /**
     * Safe to call twice or after an encrypted connection loss, when sfs is already null. The
     * password change listener is kept.
     */
    public void destroy(){

        // Listeners are removed before disconnecting, so the disconnect does not call back into
        // this object while it is being torn down.
        if(sfs != null) {
            sfs.removeAllEventListeners();
            sfs.disconnect();
            sfs = null;
        }
        connectionListener = null;
        loginListener = null;
        roomListener = null;
        tournamentListener = null;
    }

    /**
     * Catches everything processDispatch throws, such as a failed cast or a listener exception,
     * and only logs it, so one bad event does not propagate back into the SmartFox client.
     */
    @Override
    public void dispatch(BaseEvent baseEvent) throws SFSException {

        try{
            processDispatch(baseEvent);
        }catch (Exception e){
            Log.e("cocos_mp", "dispatch", e);
        }
    }



    /**
     * Routes each event by its type string; for extension responses a second chain on the cmd
     * argument picks the listener callback, and a null exception argument is passed to mean
     * success.
     */
    private void processDispatch(BaseEvent baseEvent){
        Log.d(TAG, "SFS Dispatching " + baseEvent.getType() + " (arguments=" + baseEvent.getArguments() + ")");

        String eventType = baseEvent.getType();

        switch (eventType)
        {
            case SFSEvent.CONNECTION:{
                Map arguments = baseEvent.getArguments();
                boolean connectionStatus = (boolean)arguments.get("success");

                Log.d(TAG, "connectionStatus=" + connectionStatus + ", connectionListener=" + connectionListener);
                if(connectionStatus){
                    // With encryption, onConnect is held back until CRYPTO_INIT reports success,
                    // so listeners never see a connection that is not yet encrypted.
                    if(useEncryption) {
                        sfs.initCrypto();
                    }else {
                        if (connectionListener != null) {
                            connectionListener.onConnect();
                        }
                    }
                }else{
                    // A failed connect reports the same parsed error as a lost connection, so
                    // listeners cannot tell the two apart by the exception.
                    if (connectionListener != null) {
                        connectionListener.onDisconnect(CustomException.parse(1));
                    }
                }
                break;
            }
            case SFSEvent.CRYPTO_INIT: {
                Map arguments = baseEvent.getArguments();
                boolean success = (boolean) arguments.get("success");

                Log.d(TAG, "CRYPTO_INIT " + success);

                // A failed crypto handshake closes the connection; the CONNECTION_LOST that follows
                // tells the connection listener through onDisconnect.
                if (success) {
                    if (connectionListener != null) {
                        connectionListener.onConnect();
                    }
                } else {
                    sfs.disconnect();
                }
                break;
            }
            // The listener is told first, while sfs is still set; with encryption the client is
            // then dropped, so the next connect builds a new one through init.
            case SFSEvent.CONNECTION_LOST: {
                if (connectionListener != null) {
                    connectionListener.onDisconnect(CustomException.parse(1));
                }
                if (useEncryption) {
                    sfs.removeAllEventListeners();
                    sfs.disconnect();
                    sfs = null;
                }
                break;

            }
            case SFSEvent.LOGIN:{
                if (loginListener != null) {
                    loginListener.onLogin(null);
                }
                break;
            }
            case SFSEvent.LOGIN_ERROR:{
                if (loginListener != null) {
                    // Concatenating with an empty string lets any boxed number form of errorCode
                    // be parsed; for example a code of 3 becomes "3" and then 3.
                    CustomException exception = CustomException.parse(Integer.parseInt("" + baseEvent.getArguments().get("errorCode")));
                    loginListener.onLogin(exception);
                }
                break;
            }
            case SFSEvent.LOGOUT:{
                if (loginListener != null) {
                    loginListener.onLogout();
                }
                break;
            }
            // The joined room is read from the client rather than from the event arguments.
            case SFSEvent.ROOM_JOIN:{
                if (roomListener != null) {
                    Room room = sfs.getLastJoinedRoom();
                    roomListener.onJoinRoom(room, null);
                }
                break;
            }
            case SFSEvent.USER_EXIT_ROOM:{

                // isItMe lets the listener tell its own exit from another player's leaving the
                // room.
                User user = (User)baseEvent.getArguments().get("user");
                if (roomListener != null) {
                    roomListener.onLeaveRoom(user.isItMe());
                }
                break;
            }
            case SFSEvent.EXTENSION_RESPONSE:{
                String cmd = (String)baseEvent.getArguments().get("cmd");
                if(cmd.equals(CMD_USER_INFO)){

                    if (tournamentListener != null) {
                        ISFSObject ret = (ISFSObject) baseEvent.getArguments().get("params");
                        // The only place tournamentId is set; because it sits inside the listener
                        // check, no id is stored when no tournament listener is set.
                        tournamentId = ret.getInt("tournament_id");
                        tournamentListener.onAccount(ret, null);
                    }
                }else if(cmd.equals("delete_account")){
                    if (loginListener != null) {
                        loginListener.onDeleteAccount(null);
                    }
                }else if(cmd.equals(CMD_PASSWORD_CHANGE)){
                    if (passwordChangeListener != null) {
                        passwordChangeListener.onPasswordChange(null);
                    }
                }else if(cmd.equals(CMD_TOURNAMENT_SET)){
                    if (tournamentListener != null) {
                        tournamentListener.onScoreSet(null);
                    }
                }else if(cmd.equals(CMD_TOURNAMENT_GET)){
                    if (tournamentListener != null) {
                        ISFSObject ret = (ISFSObject) baseEvent.getArguments().get("params");
                        tournamentListener.onCurrentTournamentPage(ret, null);
                    }
                }else if(cmd.equals(CMD_TOURNAMENT_REWARD_CHECK)){
                    // The reward fields are read before the listener check, so a reply without
                    // them fails here and is only logged by dispatch.
                    ISFSObject ret = (ISFSObject) baseEvent.getArguments().get("params");
                    int reward = ret.getInt("reward");
                    int lastTournamentId = ret.getInt("last_tournament_id");
                    if (tournamentListener != null) {
                        tournamentListener.onReward(reward, lastTournamentId, null);
                    }
                }else if(cmd.equals(CMD_PAST_TOP_10)){
                    if (tournamentListener != null) {
                        ISFSObject ret = (ISFSObject) baseEvent.getArguments().get("params");
                        tournamentListener.onTournamentHistoryPage(ret, null);
                    }
                }else if(cmd.equals(CMD_START_GAME)){
                    if (roomListener != null) {
                        ISFSObject ret = (ISFSObject) baseEvent.getArguments().get("params");
                        // The players array goes to the room listener, not the tournament
                        // listener, because a game start belongs to the room flow.
                        SFSArray players = (SFSArray) ret.getSFSArray("players");
                        roomListener.onStartGame(players);
                    }
                }else if(cmd.equals(CMD_DATA)){
                    // Binary game data from the room is unwrapped from the data key, the same key
                    // sendData writes.
                    ISFSObject ret = (ISFSObject) baseEvent.getArguments().get("params");
                    byte[] data = ret.getByteArray("data");
                    if (roomListener != null) {
                        roomListener.onData(data);
                    }
                }else if(cmd.equals(CMD_MAGIC_SEND)){
                    if (tournamentListener != null) {
                        ISFSObject ret = (ISFSObject) baseEvent.getArguments().get("params");
                        tournamentListener.onMagicSendScore(ret, null);
                    }
                }else if(cmd.equals(CMD_MAGIC_GET)){
                    if (tournamentListener != null) {
                        ISFSObject ret = (ISFSObject) baseEvent.getArguments().get("params");
                        tournamentListener.onMagicGetScore(ret, null);
                    }
                }else if(cmd.equals("join_room_code")){
                    if (tournamentListener != null) {
                        ISFSObject ret = (ISFSObject) baseEvent.getArguments().get("params");
                        tournamentListener.onJoinRoomWithFriend(ret, null);
                    }
                }else if(cmd.equals(CMD_EXCEPTION)){
                    // Error replies carry a numeric code and a text message; only the code decides
                    // where the failure goes, and the message is only logged.
                    ISFSObject ret = (ISFSObject) baseEvent.getArguments().get("params");
                    int errorCode = ret.getInt("code");
                    String errorMessage = ret.getText("message");
                    Log.d(TAG, "Exception got: " + errorMessage);

                    // route the server error code to the listener of the request that failed
                    switch (errorCode){

                        // Failure callbacks receive null data, and reward failures receive 0 for
                        // both reward and tournament id, so listeners should check the exception
                        // first.
                        case 1030:
                        case 1031:{
                            if (tournamentListener != null) {
                                tournamentListener.onCurrentTournamentPage(null, CustomException.parse(errorCode));
                            }
                            break;
                        }
                        case 1050:{
                            if (tournamentListener != null) {
                                tournamentListener.onAccount(null, CustomException.parse(errorCode));
                            }
                            break;
                        }
                        case 1080:{
                            if (tournamentListener != null) {
                                tournamentListener.onTournamentHistoryPage(null, CustomException.parse(errorCode));
                            }
                            break;
                        }
                        case 1070:{
                            if (tournamentListener != null) {
                                tournamentListener.onReward(0, 0, CustomException.parse(errorCode));
                            }
                            break;
                        }
                        case 1060:
                        case 1061:{
                            if (tournamentListener != null) {
                                tournamentListener.onScoreSet(CustomException.parse(errorCode));
                            }
                            break;
                        }
                        case 1098:{
                            if (loginListener != null) {
                                loginListener.onDeleteAccount(CustomException.parse(errorCode));
                            }
                            break;
                        }
                        case 1090:{
                            if (tournamentListener != null) {
                                tournamentListener.onMagicSendScore(null, CustomException.parse(errorCode));
                            }
                            break;
                        }
                        case 1091:{
                            if (tournamentListener != null) {
                                tournamentListener.onMagicGetScore(null, CustomException.parse(errorCode));
                            }
                            break;
                        }
                        case 1040:
                        case 1041:
                        case 1042:{
                            if (passwordChangeListener != null) {
                                passwordChangeListener.onPasswordChange(CustomException.parse(errorCode));
                            }
                            break;
                        }
                        // Codes with no mapping reach no listener, so the request that caused them
                        // gets no callback at all.
                        default:{
                            Log.w(TAG, "Not processed custom exception code");
                            break;
                        }
                    }

                }
                break;
            }
            default:
                Log.d(TAG, "Unexecuted operation");
                break;
        }
    }

    /**
     * Needs sfs to be set by init or connect; the password travels in the extension parameters
     * while the LoginRequest password argument is empty.
     */
    public void login(String username, String password){
        ISFSObject ret = new SFSObject();
        ret.putText("password", password);

        sfs.send(new LoginRequest(username, "", TEST_SERVER ? ZONE_TEST : ZONE_NAME, ret));
    }

    /**
     * Logs in with a device identifier as the user name instead of a password account.
     */
    public void nonSignUpLogin(String uuid, String fbid, String fbName){

        Log.d(TAG, "SEND UUID " + uuid);

        ISFSObject ret = new SFSObject();

        // The two social fields are sent only as a pair; if either is null, neither is sent.
        if(fbid != null &&  fbName != null){
            ret.putText("fbId", fbid);
            ret.putText("fbName", fbName);
        }
        ret.putInt("ServerVersion", ServerVersion);

        sfs.send(new LoginRequest(uuid, "", TEST_SERVER ? ZONE_TEST : ZONE_NAME, ret));
    }

    /**
     * The reply comes back as delete_account and calls onDeleteAccount(null); a failure arrives as
     * error code 1098.
     */
    public void deleteAccount(){
        Log.w(TAG, "TAG_PROGRESS deleteAccount()");
        SFSObject sfsObject = new SFSObject();
        sfs.send(new ExtensionRequest("delete_account", sfsObject, null));
    }

    public void logout(){
        LogoutRequest lr = new LogoutRequest();
        sfs.send(lr);
    }

    /**
     * The reply fills tournamentId and calls onAccount, which sendScore depends on.
     */
    public void getAccount(){
        sfs.send(new ExtensionRequest(CMD_USER_INFO, null, null));
    }

    /**
     * Reports success only through onScoreSet(null) when the tournament_set reply arrives.
     */
    public void sendScore(int score, int win, int loss){

        // Example: called before any user_info reply, tournamentId is 0, so the listener receives
        // the parsed 1062 error and nothing is sent.
        if(tournamentId==0){
            Log.w(TAG, "Invalid tournament id");
            if (tournamentListener != null) {
                tournamentListener.onScoreSet(CustomException.parse(1062));
            }
            return;
        }

        ISFSObject ret = new SFSObject();
        ret.putInt("score", score);
        ret.putInt("win", win);
        ret.putInt("loss", loss);
        ret.putInt("tournament_id", tournamentId);

        sfs.send(new ExtensionRequest(CMD_TOURNAMENT_SET, ret, null));
    }

    /**
     * Both values are passed to the server unchanged; the reply arrives as tournament_get and
     * calls onCurrentTournamentPage.
     */
    public void getCurrentTournamentPage(int next, int direction){

        ISFSObject ret = new SFSObject();
        ret.putInt("next", next);
        ret.putInt("direction", direction);

        sfs.send(new ExtensionRequest(CMD_TOURNAMENT_GET, ret, null));
    }

    /**
     * The parameter shadows the field, so the id given by the caller is sent, not the current
     * tournament stored by getAccount.
     */
    public void getHistoryTournament(int tournamentId){
        ISFSObject ret = new SFSObject();
        ret.putInt("tournament_id", tournamentId);

        sfs.send(new ExtensionRequest(CMD_GET_PAST_TOP10, ret, null));
    }

    /**
     * Takes no parameters; the reply carries reward and last_tournament_id, which are passed to
     * onReward.
     */
    public void getReward(){
        sfs.send(new ExtensionRequest(CMD_TOURNAMENT_REWARD_CHECK, null, null));
    }

    /**
     * Asks the server extension to place the user in a room; the actual join is reported later by
     * ROOM_JOIN.
     */
    public void joinRoom(){
        lastJoinRoomType = JoinRoomType.TOURNAMENT;
        sfs.send(new ExtensionRequest(CMD_JOIN_ROOM, null, null));
    }

    /**
     * Example: a code "ABC" sends friendCode "ABC" with playAgain, while null or "" sends only
     * withFriend true, requesting a new room without a code.
     */
    public void joinRoomWithFriend(String roomId, boolean playAgain){

        ISFSObject ret = new SFSObject();
        if(roomId != null && roomId.length() != 0) {
            ret.putText("friendCode", roomId);
            ret.putBool("playAgain", playAgain);
        }else{
            ret.putBool("withFriend", true);
        }
        lastJoinRoomType = JoinRoomType.WITH_FRIEND;
        sfs.send(new ExtensionRequest(CMD_JOIN_ROOM, ret, null));
    }

    /**
     * Returns quietly when no client exists, so it can be called after a connection loss.
     */
    public void leaveRoom(){
        if(sfs == null) return;
        Log.d(TAG, "leaveRoom: " + sfs.getLastJoinedRoom());
        sfs.send(new LeaveRoomRequest(sfs.getLastJoinedRoom()));
    }

    /**
     * Returns quietly when no client exists; the bytes are sent under the data key, which the
     * CMD_DATA branch of processDispatch reads back.
     */
    public void sendData(byte [] data){

        if(sfs == null) return;

        ISFSObject ret = new SFSObject();
        ret.putByteArray("data", data);

        // Scoped to the last joined room, so the data goes only to that room's context.
        sfs.send(new ExtensionRequest(CMD_DATA, ret, sfs.getLastJoinedRoom()));
    }

    //Запросы для поддержания связи
    public void ping(){
        // A reply to ping matches no branch of the command chain, so it produces no callback.
        if(sfs == null) return;

        sfs.send(new ExtensionRequest("ping", null, null));
    }

    /**
     * The image text is sent as given under image_preview; processDispatch has no branch for a
     * reply to set_image.
     */
    public void setImage(String imageStr){
        ISFSObject ret = new SFSObject();
        ret.putText("image_preview", imageStr);

        sfs.send(new ExtensionRequest("set_image", ret, null));
    }

    /**
     * Success calls onPasswordChange(null); failures arrive as error codes 1040 to 1042 on the
     * same callback.
     */
    public void changePassword(String oldPassword, String newPassword){
        ISFSObject ret = new SFSObject();
        ret.putText("old_password", oldPassword);
        ret.putText("new_password", newPassword);

        sfs.send(new ExtensionRequest(CMD_PASSWORD_CHANGE, ret, null));
    }

    /**
     * Example: magicId -1 sends only only_last, while 5 also sends magic_id 5; the reply calls
     * onMagicGetScore.
     */
    public void getMagicState(boolean onlyLast, int magicId){
        ISFSObject ret = new SFSObject();
        ret.putBool("only_last", onlyLast);
        if(magicId >= 0) {
            ret.putInt("magic_id", magicId);
        }

        sfs.send(new ExtensionRequest(CMD_MAGIC_GET, ret, null));
    }

    /**
     * All four values are sent unchanged; the reply calls onMagicSendScore, and a failure arrives
     * as error code 1090.
     */
    public void getMagicSend(int score, int level, int sub, int currentMagicId){
        Log.i(TAG, "getMagicSend: currentMagicId: " + currentMagicId);
        ISFSObject ret = new SFSObject();
        ret.putInt("score", score);
        ret.putInt("level", level);
        ret.putInt("sub", sub);
        ret.putInt("magic_id", currentMagicId);

        sfs.send(new ExtensionRequest(CMD_MAGIC_SEND, ret, null));
    }

    /**
     * One object can take every role at once through setZoneListener.
     */
    public interface ZoneListener extends LoginListener, RoomListener, TournamentListener, PasswordChangeListener{
    }
    /**
     * onDisconnect is called both for a failed connect and for a lost connection, each time with
     * the same parsed error.
     */
    public interface ConnectionListener{
        void onConnect();

        void onDisconnect(CustomException exception);
    }

    public interface PasswordChangeListener{

        void onPasswordChange(CustomException exception);
    }

    /**
     * A null exception means success, the same convention as the other listener interfaces.
     */
    public interface LoginListener{

        void onLogin(CustomException exception);

        void onLogout();

        void onDeleteAccount(CustomException exception);
    }

    /**
     * onJoinRoom always receives a null exception from this class; no error code is routed to it.
     */
    public interface RoomListener{
        void onJoinRoom(Room room, CustomException exception);
        void onLeaveRoom(boolean isItMe);
        void onStartGame(SFSArray players);
        void onData(byte [] data);
    }

    /**
     * Each data callback gets either data with a null exception or null data with an exception,
     * depending on whether a reply or a custom_exception arrived.
     */
    public interface TournamentListener{

        void onAccount(ISFSObject data, CustomException exception);

        void onCurrentTournamentPage(ISFSObject data, CustomException exception);

        void onJoinRoomWithFriend(ISFSObject data, CustomException exception);

        void onScoreSet(CustomException exception);

        void onTournamentHistoryPage(ISFSObject data, CustomException exception);

        /**
         * On failure both ints are 0, so the exception must be checked before they are used.
         */
        void onReward(int rewardValue, int rewardTournamentId, CustomException exception);

        void onMagicSendScore(ISFSObject data, CustomException exception);

        void onMagicGetScore(ISFSObject data, CustomException exception);
    }
}
