// Stand-in for the MibeFen ad-quality SDK's list of ad SDKs it monitors.
package com.mibefen.sdk.engine;

public enum AdSdk {
    ADMOB,
    MAX
}
