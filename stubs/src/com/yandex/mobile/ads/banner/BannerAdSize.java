// Stand-in for Yandex Mobile Ads' banner size.
package com.yandex.mobile.ads.banner;

import android.content.Context;

public class BannerAdSize {
    /**
     * The width is ignored here, unlike Yandex.
     */
    public static BannerAdSize stickySize(Context context, int width) {
        return new BannerAdSize();
    }
}
