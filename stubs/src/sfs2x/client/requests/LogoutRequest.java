// Stand-in for the SmartFox 2X client's logout request.
package sfs2x.client.requests;

public class LogoutRequest implements IRequest {
}
