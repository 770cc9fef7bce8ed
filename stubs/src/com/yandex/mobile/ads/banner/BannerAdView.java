// Stand-in for Yandex Mobile Ads' banner view: a plain view whose load is answered through
// AdRequest.answer.
package com.yandex.mobile.ads.banner;

import android.content.Context;
import android.view.View;

import com.yandex.mobile.ads.common.AdRequest;

public class BannerAdView extends View {
    private String adUnitId;
    private BannerAdEventListener listener;

    public BannerAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * The size is ignored here, unlike Yandex.
     */
    public void setAdSize(BannerAdSize adSize) {
    }

    public void setBannerAdEventListener(BannerAdEventListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest adRequest) {
        AdRequest.answer(adUnitId, listener::onAdLoaded, listener::onAdFailedToLoad);
    }
}
