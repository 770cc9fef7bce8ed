// Stand-in for what AppLovin MAX's interstitial and rewarded ads share: a load succeeds with a
// stand-in ad unless a test set failWithCode; show fires displayed, the reward (rewarded ads), the
// revenue (revenue, set by a test, else 0) and hidden. Callbacks are posted to the main looper.
// loads keeps the ad unit ids requested, in order.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

abstract class MaxFullscreenAd {
    public static final List<String> loads = Collections.synchronizedList(new ArrayList<String>());
    public static Integer failWithCode = null;
    public static double revenue = 0;

    private final String adUnitId;
    private final MaxAdFormat format;
    MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private boolean ready = false;

    MaxFullscreenAd(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public boolean isReady() {
        return ready;
    }

    public void loadAd() {
        loads.add(adUnitId);
        final Integer code = failWithCode;
        // Nothing is requested from a network; failWithCode alone decides the outcome.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (code != null) {
                    if (listener != null) {
                        listener.onAdLoadFailed(adUnitId, new MaxError(code));
                    }
                    return;
                }
                ready = true;
                if (listener != null) {
                    listener.onAdLoaded(new MaxAd(adUnitId, format, revenue));
                }
            }
        });
    }

    /**
     * The activity is ignored and nothing is drawn; a show before a successful load does nothing
     * and fires no callback.
     */
    public void showAd(Activity activity) {
        if (!ready) {
            return;
        }
        ready = false;
        final MaxAd shown = new MaxAd(adUnitId, format, revenue);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                MaxAdListener to = listener;
                MaxAdRevenueListener revenueTo = revenueListener;
                if (to == null) {
                    return;
                }
                to.onAdDisplayed(shown);
                if (format == MaxAdFormat.REWARDED) {
                    ((MaxRewardedAdListener) to).onUserRewarded(shown, new MaxReward());
                }
                if (revenueTo != null) {
                    revenueTo.onAdRevenuePaid(shown);
                }
                to.onAdHidden(shown);
            }
        });
    }
}
