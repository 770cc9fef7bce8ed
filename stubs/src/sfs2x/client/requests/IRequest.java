// Stand-in for the SmartFox 2X client's request type.
package sfs2x.client.requests;

/**
 * The library's IRequest declares validate and execute; this one declares nothing.
 */
public interface IRequest {
}
