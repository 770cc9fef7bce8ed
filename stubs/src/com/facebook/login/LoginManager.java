// Stand-in for the Facebook SDK's login manager. A login starts the Facebook login screen for a
// result; when that result comes back through the CallbackManager, the account a test or the start
// set in account ({"id", "name", "friends": [{"id", "name"}, ...]}) signs in: its token (valid for 60
// days) becomes current and the callback hears success. Without an account, or a result other than
// OK, the callback hears cancel. Logout clears the current token.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import org.json.JSONObject;

import java.util.Collection;

public class LoginManager {
    public static final int REQUEST_CODE = 0xface;
    public static volatile JSONObject account;
    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void setDefaultAudience(DefaultAudience defaultAudience) {
    }

    public void setLoginBehavior(LoginBehavior loginBehavior) {
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.callbacks.put(REQUEST_CODE, resultCode -> {
            JSONObject signingIn = account;
            if (resultCode != Activity.RESULT_OK || signingIn == null) {
                callback.onCancel();
                return;
            }
            AccessToken.setCurrentAccessToken(new AccessToken(signingIn, System.currentTimeMillis() + 60 * 86400000L));
            callback.onSuccess(new LoginResult(AccessToken.getCurrentAccessToken()));
        });
    }

    /**
     * Permissions are ignored here, unlike the SDK, which asks the user for them.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent("com.facebook.LOGIN"), REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
