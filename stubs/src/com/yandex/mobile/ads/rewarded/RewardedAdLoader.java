// Stand-in for Yandex Mobile Ads' rewarded loader: a load is answered through AdRequest.answer
// with a stand-in ad.
package com.yandex.mobile.ads.rewarded;

import android.content.Context;

import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestConfiguration;

public class RewardedAdLoader {
    private RewardedAdLoadListener listener;

    public RewardedAdLoader(Context context) {
    }

    public void setAdLoadListener(RewardedAdLoadListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequestConfiguration configuration) {
        AdRequest.answer(configuration.getAdUnitId(), () -> listener.onAdLoaded(new RewardedAd()),
                listener::onAdFailedToLoad);
    }
}
