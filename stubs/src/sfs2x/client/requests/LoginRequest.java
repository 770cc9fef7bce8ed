// Stand-in for the SmartFox 2X client's login request.
package sfs2x.client.requests;

import com.smartfoxserver.v2.entities.data.ISFSObject;

/**
 * Keeps the four constructor arguments in public final fields, where the client library's
 * LoginRequest keeps them private behind its own methods; the stub has nothing else.
 */
public class LoginRequest implements IRequest {
    public final String userName;
    public final String password;
    public final String zoneName;
    public final ISFSObject params;

    public LoginRequest(String userName, String password, String zoneName, ISFSObject params) {
        this.userName = userName;
        this.password = password;
        this.zoneName = zoneName;
        this.params = params;
    }
}
