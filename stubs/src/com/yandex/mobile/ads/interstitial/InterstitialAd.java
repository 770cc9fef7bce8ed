// Stand-in for a loaded Yandex interstitial: show tells its listener, on the main looper, that it
// was shown and then dismissed, or that it failed to show when a test set failShow.
package com.yandex.mobile.ads.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.yandex.mobile.ads.common.AdError;

public class InterstitialAd {
    public static boolean failShow = false;
    private InterstitialAdEventListener listener;

    public void setAdEventListener(InterstitialAdEventListener listener) {
        this.listener = listener;
    }

    /**
     * No onAdImpression here, unlike Yandex, which reports each impression.
     */
    public void show(Activity activity) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (failShow) {
                    listener.onAdFailedToShow(new AdError());
                    return;
                }
                listener.onAdShown();
                listener.onAdDismissed();
            }
        });
    }
}
