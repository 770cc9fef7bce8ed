// Stand-in for AdMob's interstitial ad: a load succeeds with a stand-in ad unless a test set
// failWithCode; show fires the shown callback, then the paid event with paidValueMicros. Results
// are posted to the main looper. loads keeps the ad unit ids requested, in order.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InterstitialAd {
    public static final List<String> loads = Collections.synchronizedList(new ArrayList<String>());
    public static Integer failWithCode = null;
    public static long paidValueMicros = 0;

    /**
     * Fixed source name in this stub; the SDK reports the adapter that actually filled the ad.
     */
    private final ResponseInfo responseInfo = new ResponseInfo(new AdapterResponseInfo("AdMob Network"));
    private FullScreenContentCallback fullScreenContentCallback;
    private OnPaidEventListener onPaidEventListener;

    public static void load(Context context, String adUnitId, AdRequest adRequest, final InterstitialAdLoadCallback callback) {
        // The context and request are ignored here; the SDK sends the request over the network.
        loads.add(adUnitId);
        final Integer code = failWithCode;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (code != null) {
                    callback.onAdFailedToLoad(new LoadAdError(code));
                } else {
                    callback.onAdLoaded(new InterstitialAd());
                }
            }
        });
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        onPaidEventListener = listener;
    }

    public void show(Activity activity) {
        final long valueMicros = paidValueMicros;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (fullScreenContentCallback != null) {
                    fullScreenContentCallback.onAdShowedFullScreenContent();
                }
                if (onPaidEventListener != null) {
                    onPaidEventListener.onPaidEvent(new AdValue(valueMicros));
                }
            }
        });
    }
}
