// Stand-in for the Facebook SDK's entry point. A new application (a new process) starts with no
// current token and no token trackers; within one application they stay from start to start.
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    private static Context applicationContext;

    public static void sdkInitialize(Context context) {
        if (context != applicationContext) {
            applicationContext = context;
            AccessToken.current = null;
            AccessTokenTracker.tracking.clear();
        }
    }

    public static void setIsDebugEnabled(boolean enabled) {
    }

    /**
     * Ignores the id, unlike the SDK, which uses it.
     */
    public static void setApplicationId(String applicationId) {
    }
}
