// Stand-in for the SmartFox 2X client's event types.
package sfs2x.client.core;

/**
 * Names the event types as string constants. Unlike the SmartFox 2X client's SFSEvent, which
 * extends BaseEvent and lists many more types, this stub only holds these nine names.
 */
public class SFSEvent {
    public static final String CONNECTION = "connection";
    public static final String CONNECTION_LOST = "connectionLost";
    public static final String CRYPTO_INIT = "cryptoInit";
    public static final String LOGIN = "login";
    public static final String LOGIN_ERROR = "loginError";
    public static final String LOGOUT = "logout";
    public static final String ROOM_JOIN = "roomJoin";
    public static final String USER_EXIT_ROOM = "userExitRoom";
    public static final String EXTENSION_RESPONSE = "extensionResponse";
}
