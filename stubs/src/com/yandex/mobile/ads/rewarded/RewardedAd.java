// Stand-in for a loaded Yandex rewarded ad: show tells its listener, on the main looper, that it was
// shown, earned its reward and was dismissed, or that it failed to show when a test set failShow.
package com.yandex.mobile.ads.rewarded;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.yandex.mobile.ads.common.AdError;

public class RewardedAd {
    public static boolean failShow = false;
    private RewardedAdEventListener listener;

    public void setAdEventListener(RewardedAdEventListener listener) {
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
                listener.onRewarded(new Reward());
                listener.onAdDismissed();
            }
        });
    }
}
