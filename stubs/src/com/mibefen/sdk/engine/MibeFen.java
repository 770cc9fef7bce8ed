// Stand-in for the MibeFen ad-quality SDK: wraps an ad's load callbacks and passes them through.
// A test sets blockNext to have the next ad that loads through a wrapper blocked: the app gets a
// failed load instead of it, then the incident listener gets blockNext.
package com.mibefen.sdk.engine;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.mibefen.sdk.engine.listeners.AdIncidentInfo;
import com.mibefen.sdk.engine.listeners.AdIncidentListener;
import com.mibefen.sdk.engine.mediators.admob.interstitial.AHAdMobInterstitialAd;

public class MibeFen {
    private static final int ERROR_CODE_BLOCKED = 100;

    public static volatile AdIncidentInfo blockNext = null;

    static synchronized AdIncidentInfo takeBlock() {
        AdIncidentInfo info = blockNext;
        blockNext = null;
        return info;
    }

    public static InterstitialAdLoadCallback addInterstitial(AdSdk adSdk, AHAdMobInterstitialAd ad,
            final InterstitialAdLoadCallback callback, Object lifecycle, final AdIncidentListener listener) {
        return new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                AdIncidentInfo info = takeBlock();
                if (info == null) {
                    callback.onAdLoaded(interstitialAd);
                    return;
                }
                callback.onAdFailedToLoad(new LoadAdError(ERROR_CODE_BLOCKED));
                listener.onAdIncident(info);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                callback.onAdFailedToLoad(loadAdError);
            }
        };
    }
}
