// Stand-in for the Facebook SDK's access token: the signed-in account (LoginManager.account) and the
// token's expiry. Each change of the current token is reported to the started AccessTokenTrackers.
package com.facebook;

import org.json.JSONObject;

public class AccessToken {
    static AccessToken current;

    final JSONObject account;
    private final long expires;

    public AccessToken(JSONObject account, long expires) {
        this.account = account;
        this.expires = expires;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        AccessToken old = current;
        current = token;
        if (old != token) {
            AccessTokenTracker.changed(old, token);
        }
    }

    public String getUserId() {
        return account.optString("id");
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expires;
    }
}
