// Stand-in for Yandex Mobile Ads' ad request. Every load of every format adds its ad unit id to
// requests and is answered on the main looper: loaded, or failed with failCode when a test sets it
// (0: loads succeed).
package com.yandex.mobile.ads.common;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

public class AdRequest {
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    public static volatile int failCode = 0;

    public static void answer(String adUnitId, final Runnable loaded, final Consumer<AdRequestError> failed) {
        requests.add(adUnitId);
        final int code = failCode;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (code == 0) {
                    loaded.run();
                } else {
                    failed.accept(new AdRequestError(code));
                }
            }
        });
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
