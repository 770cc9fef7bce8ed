// Stand-in for Yandex Mobile Ads' rewarded show callbacks.
package com.yandex.mobile.ads.rewarded;

import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.ImpressionData;

public interface RewardedAdEventListener {
    void onAdShown();

    void onAdFailedToShow(AdError adError);

    void onAdDismissed();

    void onRewarded(Reward reward);

    void onAdClicked();

    void onAdImpression(ImpressionData impressionData);
}
