/*
 * Loads and shows Google Mobile Ads interstitials for MyActivity, holding one loaded ad in
 * interstitialAd. interstitialLoad chooses an ad unit, builds the request, adding an Amazon APS
 * bundle when enabled, and sends the result to interstitialLoadCallback, either directly or
 * through the MibeFen listener once initMibeFen has finished. The load callback stores the ad and
 * attaches the paid-event and full-screen callbacks, then reports the outcome through
 * MyActivity.cppInterstitialAdLoaded. When multiple requests are switched on, a failed load moves
 * to the next ID in interstitialIds and retries after a delay. interstitialShow displays the
 * stored ad on the UI thread, and the shown callback drops it and starts loading the next. Fields
 * are written from the UI thread, the retry Timer thread and the MibeFen setup thread.
 */
package com.galsatix.mahjongvillage;

import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.amazon.admob_adapter.APSAdMobCustomEvent;
import com.amazon.device.ads.DTBAdUtil;
import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.MibeFen;
import com.mibefen.sdk.engine.mediators.admob.interstitial.AHAdMobInterstitialAd;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Ads3Interstitial {

    private final String TAG = "TADS_INTERSTITIAL";
    private final boolean TRACE_ADS = false;
    private static final boolean TEST_ADS2 = false;

    public static final List<String> INTERSTITIAL_SMART_IDS = Arrays.asList(
            "ca-app-pub-XXXXXXXXXXXXXXXX/SMART_ID_1", // 1
            "ca-app-pub-XXXXXXXXXXXXXXXX/SMART_ID_2", // 2
            "ca-app-pub-XXXXXXXXXXXXXXXX/SMART_ID_3" // 3
    );

    public static final List<String> INTERSTITIAL_IDS = Arrays.asList(
            "ca-app-pub-XXXXXXXXXXXXXXXX/INTERSTITIAL_ID_1", // 1
            "ca-app-pub-XXXXXXXXXXXXXXXX/INTERSTITIAL_ID_2", // 2
            "ca-app-pub-XXXXXXXXXXXXXXXX/INTERSTITIAL_ID_3" // 3
    );

    public static final String INTERSTITIAL_TEST_ID = "ca-app-pub-3940256099942544/1033173712";

    /**
     * Resolves to INTERSTITIAL_TEST_ID only when TEST_ADS2 is true.
     */
    public static final String INTERSTITIAL_ID = TEST_ADS2 ? INTERSTITIAL_TEST_ID : "ca-app-pub-XXXXXXXXXXXXXXXX/INTERSTITIAL_ID";
    /**
     * Used whenever activity.useLimitedAds() is true, and it overrides both interstitialId0 and
     * the interstitialIds entry.
     */
    public static final String INTERSTITIAL_ID_S0 = "ca-app-pub-XXXXXXXXXXXXXXXX/INTERSTITIAL_ID_S0";

    private final String interstitialId0;
    private List<String> interstitialIds = null;
    private Timer interstitialTimer;
    /**
     * Serves two purposes: it is the minimum gap between reload attempts in interstitialCanShow,
     * and the base delay for retries after a failed load.
     */
    private static final long INTERSTITIAL_CALL_TIMEOUT = 4000; // milliseconds;
    private InterstitialAd interstitialAd = null;
    /**
     * True from the moment a request is sent until a load callback clears it, and while true
     * interstitialLoad skips new requests.
     */
    private boolean interstitialIsLoading = false;
    /**
     * Position in interstitialIds used in multiple-request mode. It advances on each failure and
     * returns to 0 on success, on a show, or after the last ID fails.
     */
    private int interstitialIndex = 0;
    public boolean interstitialIsShown = false;
    /**
     * Time the latest request started, which is also refreshed by interstitialCanShow's throttle;
     * the retry delay and that throttle are measured from it.
     */
    private long interstitialLastMillis = 0;

    /**
     * interstitialId0 is used when multiple requests are off, and interstitialIds supplies the
     * sequence of units when they are on.
     */
    Ads3Interstitial(String interstitialId0, List<String> interstitialIds) {
        this.interstitialId0 = interstitialId0;
        this.interstitialIds = interstitialIds;
    }

    /**
     * Forwards revenue events to MyActivity.logPaidEvent, tagged with the ad source name recorded
     * in onAdLoaded.
     */
    public OnPaidEventListener onPaidEventListenerInterstitial = new OnPaidEventListener() {
        @Override
        public void onPaidEvent(@NonNull AdValue adValue) {
            MyActivity.logPaidEvent(adValue, "Interstitial", MyActivity.adSourceInterstitial);
        }
    };

    private final InterstitialAdLoadCallback interstitialLoadCallback = new InterstitialAdLoadCallback() {
        @Override
        public void onAdLoaded(@NonNull InterstitialAd _interstitialAd) {
            if (MyActivity.TRACE_ADS || TRACE_ADS) {
                Log.w(TAG, "onAdLoaded");
            }
            interstitialAd = _interstitialAd;
            interstitialAd.setOnPaidEventListener(onPaidEventListenerInterstitial);
            interstitialAd.setFullScreenContentCallback(interstitialFullScreenContentCallback);
            interstitialIsLoading = false;
            // Reset so that the next round of multiple requests starts again from the first ID.
            interstitialIndex = 0;
            // Stores the name of the mediated source that filled the ad, which the paid-event
            // listener reads later.
            MyActivity.adSourceInterstitial = interstitialAd.getResponseInfo().getLoadedAdapterResponseInfo().getAdSourceName();
            MyActivity.cppInterstitialAdLoaded(true);
        }

        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
            int errorCode = loadAdError.getCode();
            if (MyActivity.TRACE_ADS || TRACE_ADS) {
                Log.w(TAG, "onAdFailedToLoad errorCode=" + errorCode);
            }
            interstitialAd = null;
            interstitialIsLoading = false;
            MyActivity.adSourceInterstitial = "";
            // A network error clears the state and reports failure, but it neither advances the
            // index nor schedules a retry.
            if (errorCode != AdRequest.ERROR_CODE_NETWORK_ERROR) {
                if (MyActivity.tagManager_getBoolean("interstitial_multiple_requests")) {
                    long elapsedMillis = System.currentTimeMillis() - interstitialLastMillis;
                    // Example with three IDs: a failure at index 0 moves to 1 and retries, a
                    // failure at 1 moves to 2 and retries, and a failure at 2 resets to 0 with no
                    // retry.
                    if (interstitialIndex < interstitialIds.size() - 1) {
                        interstitialIndex++;
                        // Waits for the rest of the 4000 ms window since the request began. If the
                        // failure came after 1500 ms, the retry runs 2500 ms later, and if it came
                        // after 5000 ms, the negative delay means an immediate load.
                        interstitialLoadPause(INTERSTITIAL_CALL_TIMEOUT - elapsedMillis);
                    } else interstitialIndex = 0;
                }
            }
            // Reported on every failure, including one that is followed by a scheduled retry.
            MyActivity.cppInterstitialAdLoaded(false);
        }
    };

    private final FullScreenContentCallback interstitialFullScreenContentCallback = new FullScreenContentCallback() {
        @Override
        public void onAdShowedFullScreenContent() {
            super.onAdShowedFullScreenContent();
            if (MyActivity.TRACE_ADS || TRACE_ADS) {
                Log.e(MyActivity.TAG, "Interstitial onAdShowedFullScreenContent");
            }
            MyActivity.cppInterstitialAdShown(true);
            // Clearing the used ad and the loading flag lets the guard in interstitialLoad pass,
            // so the next ad starts loading right away.
            interstitialAd = null;
            interstitialIsLoading = false;
            interstitialIndex = 0;
            interstitialLoad();
        }

    };

    public void interstitialShow() {
        if (MyActivity.TRACE_ADS || TRACE_ADS) {
            Log.e(TAG, "interstitialShow");
        }
        // With no ad ready, the call only starts a load, and the caller must call again once the
        // ad has loaded.
        if (interstitialAd == null) {
            interstitialLoad();
            return;
        }
        final MyActivity activity = MyActivity.getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // An earlier show may have used and dropped the ad since the check above.
                if (interstitialAd == null) {
                    return;
                }
                interstitialAd.show(activity);
                interstitialIsShown = true;
            }
        });
    }

    public void interstitialLoad() {
        // A negative network state skips the load without changing any fields.
        if (MyActivity.getNetworkState() < 0) {
            return;
        }
        if (interstitialAd != null || interstitialIsLoading) {
            Log.e(TAG, "interstitialLoad() skip interstitialIsLoading");
            return;
        }
        final MyActivity activity = MyActivity.getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Read again inside the runnable, since the activity can become unavailable
                // between posting and running.
                MyActivity activity = MyActivity.getActivity();
                if (activity == null) {
                    return;
                }
                String interstitialAdId = interstitialId0;

                // The remote flag is read again on each load, so switching it takes effect on the
                // next request.
                if (MyActivity.tagManager_getBoolean("interstitial_multiple_requests")) {
                    interstitialAdId = interstitialIds.get(interstitialIndex);
                }

                if (activity.useLimitedAds()) {
                    interstitialAdId = INTERSTITIAL_ID_S0;
                }

                // Set before the asynchronous load so that later calls return at the guard until a
                // load callback clears the flag.
                interstitialIsLoading = true;
                // Provides the reference point both for the retry delay in onAdFailedToLoad and
                // for the throttle in interstitialCanShow.
                interstitialLastMillis = System.currentTimeMillis();
                // The APS bundle for the slot is attached as network extras for the
                // APSAdMobCustomEvent adapter.
                if (MyActivity.AMAZON_AD_ENABLED) {
                    final String mSlotUuid = "YOUR_APS_SLOT_UUID";
                    Bundle mAPSAdBundle = DTBAdUtil.createAdMobInterstitialRequestBundle(mSlotUuid);
                    AdRequest adRequest = new AdRequest.Builder()
                            .addNetworkExtrasBundle(APSAdMobCustomEvent.class, mAPSAdBundle)
                            .build();
                    if(MyActivity.TRACE_ADS) {
                        Log.e(TAG, "interstitialAdId=" + interstitialAdId);
                    }

                    // The MibeFen wrapper is used only after initMibeFen has finished on its
                    // thread. Otherwise the plain callback receives the result directly.
                    if (ahWrapperListener != null && mibeFenInitFinished && MyActivity.mibeFenCanUse()) {
                        InterstitialAd.load(activity, interstitialAdId, adRequest, ahWrapperListener);
                    } else
                        InterstitialAd.load(activity, interstitialAdId, adRequest, interstitialLoadCallback);

                } else
                {
                    AdRequest adRequest = new AdRequest.Builder().build();
                    if(MyActivity.TRACE_ADS) {
                        Log.e(TAG, "interstitialAdId=" + interstitialAdId);
                    }
                    // The listener is chosen the same way as in the Amazon branch.
                    if (ahWrapperListener != null && mibeFenInitFinished && MyActivity.mibeFenCanUse()) {
                        InterstitialAd.load(activity, interstitialAdId, adRequest, ahWrapperListener);
                    } else
                        InterstitialAd.load(activity, interstitialAdId, adRequest, interstitialLoadCallback);
                }
            }
        });
    }

    private void interstitialLoadPause(long timeout) {
        if (MyActivity.TRACE_ADS || TRACE_ADS) {
            Log.e(TAG, "interstitialLoadPause() timeout=" + timeout);
        }
        // A zero or negative delay means the retry is already due, so it loads at once on the
        // calling thread.
        if (timeout <= 0) {
            interstitialLoad();
            return;
        }
        // Cancels any earlier pending retry, so only the latest scheduled retry runs.
        if (interstitialTimer != null) {
            try {
                interstitialTimer.cancel();
                interstitialTimer = null;
            } catch (Exception e) {
            }
        }
        interstitialTimer = new Timer();
        // The task runs on the Timer's own thread, and interstitialLoad then posts the actual
        // request to the UI thread.
        interstitialTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                interstitialLoad();
            }
        }, timeout);
    }

    /**
     * Returns true only when an ad is loaded. Otherwise it starts a reload at most once per 4000
     * ms, measured from interstitialLastMillis, and returns false.
     */
    public boolean interstitialCanShow() {
        if (interstitialAd != null) {
            return true;
        }
        if ((System.currentTimeMillis() - interstitialLastMillis) > INTERSTITIAL_CALL_TIMEOUT) {
            interstitialLastMillis = System.currentTimeMillis();
            interstitialLoad();
        }
        return false;
    }

    /**
     * This holds the listener returned by MibeFen.addInterstitial, which was given
     * interstitialLoadCallback. Once set, loads use it in place of the plain callback.
     */
    private InterstitialAdLoadCallback ahWrapperListener = null;
    public AHAdMobInterstitialAd ahAdMobInterstitialAd = null;
    /**
     * Set only at the end of the setup thread in initMibeFen, after ahWrapperListener has been
     * assigned.
     */
    boolean mibeFenInitFinished = false;
    /**
     * This registers the interstitial with MibeFen once, on a background thread. It is a no-op
     * when MibeFen is inactive or already set up.
     */
    public void initMibeFen() {
        if(!MyActivity.mibeFenActive) {
            return;
        }
        if(mibeFenInitFinished) return;
        new Thread(new Runnable() {
            public void run() {
                ahAdMobInterstitialAd = new AHAdMobInterstitialAd();
                ahWrapperListener = MibeFen.addInterstitial(
                        AdSdk.ADMOB, ahAdMobInterstitialAd, interstitialLoadCallback, null,
                        info -> {
                            // Called when MibeFen blocks an interstitial. It logs each block
                            // reason and requests a new ad when getShouldLoadNewAd is true.
                            Log.d("TADS_INTERSTITIAL_AH", "MibeFen - On Interstitial Blocked");
                            for (int i = 0; i < info.getBlockReasons().length; i++) {
                                Log.d("TADS_INTERSTITIAL_AH", "MibeFen Block Reason:" + info.getBlockReasons()[i].getReason());
                            }
                            if (info != null && info.getShouldLoadNewAd()) {
                                interstitialLoad();
                            }
                        });
                // Set after addInterstitial returns, so interstitialLoad checks this flag before
                // it uses the wrapper.
                mibeFenInitFinished = true;
            }
        }).start();
    }
}
