// Stand-in for the Facebook SDK's access token tracker: once started, hears each change of the
// current token on the main looper.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public abstract class AccessTokenTracker {
    static final List<AccessTokenTracker> tracking = new ArrayList<>();

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldToken, AccessToken newToken);

    /**
     * Not started on construction here, unlike the Facebook SDK's tracker.
     */
    public void startTracking() {
        tracking.add(this);
    }

    public void stopTracking() {
        tracking.remove(this);
    }

    static void changed(final AccessToken oldToken, final AccessToken newToken) {
        for (final AccessTokenTracker tracker : tracking) {
            new Handler(Looper.getMainLooper()).post(() -> tracker.onCurrentAccessTokenChanged(oldToken, newToken));
        }
    }
}
