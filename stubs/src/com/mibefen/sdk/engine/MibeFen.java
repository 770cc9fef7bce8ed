// Stand-in for the MibeFen ad-quality SDK: wraps an ad's listener and passes its callbacks through.
// A test sets blockNext to have the next ad that loads through a wrapper blocked and that incident
// reported: an AdMob ad is kept from the app, which gets a failed load instead; a MAX ad is passed
// on and its result reads BLOCKED.
package com.mibefen.sdk.engine;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.mibefen.sdk.engine.listeners.AdIncidentInfo;
import com.mibefen.sdk.engine.listeners.AdIncidentListener;
import com.mibefen.sdk.engine.mediators.admob.interstitial.AHAdMobInterstitialAd;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class MibeFen {
    private static final int ERROR_CODE_BLOCKED = 100;

    public static volatile AdIncidentInfo blockNext = null;

    private static final Set<Object> blocked = Collections.synchronizedSet(new HashSet<>());

    public static class Result {
        private final AdStateResult adStateResult;

        Result(AdStateResult adStateResult) {
            this.adStateResult = adStateResult;
        }

        public AdStateResult getAdStateResult() {
            return adStateResult;
        }
    }

    private static synchronized AdIncidentInfo takeBlock() {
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

    public static MaxAdListener addInterstitial(AdSdk adSdk, MaxInterstitialAd ad, Object adView,
            MaxAdListener listener, Object lifecycle, AdIncidentListener incidentListener) {
        return new MaxWrapper(ad, listener, incidentListener);
    }

    public static MaxRewardedAdListener addRewardedAd(AdSdk adSdk, MaxRewardedAd ad, Object adView,
            MaxRewardedAdListener listener, Object lifecycle, AdIncidentListener incidentListener) {
        return new MaxWrapper(ad, listener, incidentListener);
    }

    public static Result getInterstitialResult(MaxInterstitialAd ad) {
        return new Result(blocked.contains(ad) ? AdStateResult.BLOCKED : AdStateResult.ALLOWED);
    }

    public static Result getRewardedResult(MaxRewardedAd ad) {
        return new Result(blocked.contains(ad) ? AdStateResult.BLOCKED : AdStateResult.ALLOWED);
    }

    private static class MaxWrapper implements MaxRewardedAdListener {
        private final Object ad;
        private final MaxAdListener listener;
        private final AdIncidentListener incidentListener;

        MaxWrapper(Object ad, MaxAdListener listener, AdIncidentListener incidentListener) {
            this.ad = ad;
            this.listener = listener;
            this.incidentListener = incidentListener;
        }

        @Override
        public void onAdLoaded(MaxAd maxAd) {
            AdIncidentInfo info = takeBlock();
            if (info != null) {
                blocked.add(ad);
            }
            listener.onAdLoaded(maxAd);
            if (info != null) {
                incidentListener.onAdIncident(info);
            }
        }

        @Override
        public void onAdLoadFailed(String adUnitId, MaxError error) {
            listener.onAdLoadFailed(adUnitId, error);
        }

        @Override
        public void onAdDisplayed(MaxAd maxAd) {
            listener.onAdDisplayed(maxAd);
        }

        @Override
        public void onAdDisplayFailed(MaxAd maxAd, MaxError error) {
            listener.onAdDisplayFailed(maxAd, error);
        }

        @Override
        public void onAdHidden(MaxAd maxAd) {
            listener.onAdHidden(maxAd);
        }

        @Override
        public void onAdClicked(MaxAd maxAd) {
            listener.onAdClicked(maxAd);
        }

        @Override
        public void onUserRewarded(MaxAd maxAd, MaxReward reward) {
            ((MaxRewardedAdListener) listener).onUserRewarded(maxAd, reward);
        }
    }
}
