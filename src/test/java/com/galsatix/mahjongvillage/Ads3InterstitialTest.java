/*
 * Drives Ads3Interstitial on a Robolectric-built MyActivity: load, show and preload, dropping a
 * second show, stepping through ad unit ids on failure, the limited-ads and offline paths, and
 * MibeFen replacing a blocked ad. Each test resets the static recorders and builds a fresh
 * activity. config swaps the remote-config container, idle drains the main looper, and await polls
 * for work on other threads. Assertions read the ad unit ids requested (InterstitialAd.loads) and
 * the native calls recorded by ShadowMyActivity.
 */
package com.galsatix.mahjongvillage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.eltenix.analytics.external.analytics.DTDAnalytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.mibefen.sdk.engine.MibeFen;
import com.mibefen.sdk.engine.listeners.AdIncidentInfo;

import org.cocos2dx.lib.ShadowMyActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import static com.galsatix.mahjongvillage.Ads3Interstitial.INTERSTITIAL_IDS;

@RunWith(RobolectricTestRunner.class)
public class Ads3InterstitialTest {
    private ActivityController<MyActivity> controller;
    private MyActivity activity;
    private Ads3Interstitial ads;

    @Before
    public void start() {
        // These recorders are static and outlive each test, so they are reset before the activity
        // is built.
        InterstitialAd.loads.clear();
        InterstitialAd.failWithCode = null;
        InterstitialAd.paidValueMicros = 0;
        MibeFen.blockNext = null;
        DTDAnalytics.INSTANCE.calls.clear();
        controller = Robolectric.buildActivity(MyActivity.class).setup();
        activity = controller.get();
        ads = activity.ads3Interstitial;
        idle();
        // Calls made during start-up are dropped, so each test asserts only on its own calls.
        ShadowMyActivity.calls.clear();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void config(String json) throws Exception {
        // Replacing the holder is enough for the new flags to apply, because MyActivity reads the
        // container on every tagManager_* call.
        ContainerHolderSingleton.setContainerHolder(new ContainerHolder(new Container("GTM-MV", new JSONObject(json))));
        idle();
        ShadowMyActivity.calls.clear();
    }

    /** Waits for the program's own threads (timers, MibeFen set-up), idling the main looper. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 500 times with 20 ms between tries, about 10 seconds, before the final
        // assert fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void loadShowAndPreloadReportRevenue() {
        // 1500 micros, which appears as 0.0015 in the impression asserted below.
        InterstitialAd.paidValueMicros = 1500;
        assertFalse(ads.interstitialCanShow());
        ads.interstitialLoad();
        idle();
        assertTrue(ShadowMyActivity.calls.contains("cppInterstitialAdLoaded(true)"));
        assertEquals("AdMob Network", MyActivity.adSourceInterstitial);
        assertTrue(ads.interstitialCanShow());

        ads.interstitialShow();
        idle();
        assertTrue(ShadowMyActivity.calls.contains("cppInterstitialAdShown(true)"));
        // The first id is requested twice, once for the initial load and once for the preload
        // after the show, which is why canShow is true again.
        assertEquals(Arrays.asList(INTERSTITIAL_IDS.get(0), INTERSTITIAL_IDS.get(0)), InterstitialAd.loads);
        assertTrue(ads.interstitialCanShow());
        assertEquals(Arrays.asList("adImpression(AdMob Network,0.0015,Interstitial,Interstitial)"), DTDAnalytics.INSTANCE.calls);
    }

    @Test
    public void aSecondShowFromTheGameReachingTheUiAfterTheFirstAdShowedIsDropped() {
        ads.interstitialLoad();
        idle();
        activity.runOnGLThread(ads::interstitialShow);
        shadowOf(activity.getGLLooper()).idle();
        // Runs main-looper tasks one at a time and stops as soon as interstitialIsShown is set, so
        // the second show arrives before the first ad's shown callback.
        while (!ads.interstitialIsShown) {                   // up to the first show, not its callback
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        activity.runOnGLThread(ads::interstitialShow);
        shadowOf(activity.getGLLooper()).idle();
        idle();
        // Only one shown report is made; the second show is dropped.
        assertEquals(1, ShadowMyActivity.calls.stream().filter("cppInterstitialAdShown(true)"::equals).count());
        assertTrue(ads.interstitialCanShow());
    }

    @Test
    public void failuresStepThroughIdsAfterTheSpacingExceptNetworkErrors() throws Exception {
        // A network error gives a single failed-load report and no retry.
        InterstitialAd.failWithCode = AdRequest.ERROR_CODE_NETWORK_ERROR;
        ads.interstitialLoad();
        idle();
        assertEquals(Arrays.asList("cppInterstitialAdLoaded(false)"), ShadowMyActivity.calls);

        InterstitialAd.failWithCode = 3;
        ads.interstitialLoad();
        // Even with 1500 ms of clock advanced and the looper idled, only two loads exist, so the
        // retry has not run yet.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
        idle();
        assertEquals(Arrays.asList(INTERSTITIAL_IDS.get(0), INTERSTITIAL_IDS.get(0)), InterstitialAd.loads);

        InterstitialAd.failWithCode = null;
        // The retry comes from the program's own timer, so the test polls until it sees the third
        // load, which uses the second id and succeeds.
        await(() -> InterstitialAd.loads.size() == 3);
        assertEquals(INTERSTITIAL_IDS.get(1), InterstitialAd.loads.get(2));
        assertTrue(ads.interstitialCanShow());
    }

    @Test
    public void limitedAdsUseS0AndNothingLoadsOffline() throws Exception {
        config("{\"interstitial_multiple_requests\": true, \"use_limited_ads\": true}");
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, a load requests nothing at all.
        shadowOf(cm).setActiveNetworkInfo(null);
        ads.interstitialLoad();
        idle();
        assertTrue(InterstitialAd.loads.isEmpty());

        shadowOf(cm).setActiveNetworkInfo(network);
        ads.interstitialLoad();
        idle();
        // With use_limited_ads on, the single request goes to INTERSTITIAL_ID_S0, even though
        // interstitial_multiple_requests is also on.
        assertEquals(Arrays.asList(Ads3Interstitial.INTERSTITIAL_ID_S0), InterstitialAd.loads);

        // a retry after the activity has ended reads no connection
        controller.pause().stop().destroy();
        // mainActivity is null after destroy, so getNetworkState gives -1.
        assertEquals(-1, MyActivity.getNetworkState());
        // The test passes as long as this load does not throw.
        ads.interstitialLoad();
    }

    @Test
    public void mibeFenBlockedAdIsReplacedThroughTheWrapper() throws Exception {
        config("{\"mibefen_active\": true, \"mibefen_can_use\": true}");
        // MibeFen sets up on its own thread, so the test waits for it before loading.
        await(() -> ads.mibeFenInitFinished);
        // The next ad is blocked: a failed load is reported, then the same INTERSTITIAL_ID is
        // loaded again and success follows.
        MibeFen.blockNext = new AdIncidentInfo(true, "malicious");
        ads.interstitialLoad();
        idle();
        assertEquals(Arrays.asList("cppInterstitialAdLoaded(false)", "cppInterstitialAdLoaded(true)"), ShadowMyActivity.calls);
        assertEquals(Arrays.asList(Ads3Interstitial.INTERSTITIAL_ID, Ads3Interstitial.INTERSTITIAL_ID), InterstitialAd.loads);
    }
}
