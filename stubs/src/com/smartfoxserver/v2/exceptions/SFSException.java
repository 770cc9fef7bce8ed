// Stand-in for SmartFoxServer 2X's checked exception.
package com.smartfoxserver.v2.exceptions;

public class SFSException extends Exception {
}
