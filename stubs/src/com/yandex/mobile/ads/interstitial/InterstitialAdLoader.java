// Stand-in for Yandex Mobile Ads' interstitial loader: a load is answered through AdRequest.answer
// with a stand-in ad.
package com.yandex.mobile.ads.interstitial;

import android.content.Context;

import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestConfiguration;

public class InterstitialAdLoader {
    private InterstitialAdLoadListener listener;

    public InterstitialAdLoader(Context context) {
    }

    public void setAdLoadListener(InterstitialAdLoadListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequestConfiguration configuration) {
        AdRequest.answer(configuration.getAdUnitId(), () -> listener.onAdLoaded(new InterstitialAd()),
                listener::onAdFailedToLoad);
    }
}
