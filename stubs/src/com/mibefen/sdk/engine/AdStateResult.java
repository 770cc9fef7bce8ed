// Stand-in for the MibeFen ad-quality SDK's verdict on a monitored ad.
package com.mibefen.sdk.engine;

public enum AdStateResult {
    ALLOWED,
    BLOCKED
}
