/*
 * Checks AppLovinHelper's rewarded and interstitial chains on a Robolectric-built MyActivity,
 * using the idle, config and await helpers of Ads3InterstitialTest. Building the activity already
 * requests one rewarded and one interstitial ad at the S3 units, and the first assertions of each
 * test build on those loads. Results are read from the recorded MAX load list, the analytics
 * impressions and ShadowMyActivity's native calls.
 */
package com.galsatix.mahjongvillage;

import static com.galsatix.mahjongvillage.Ads3InterstitialTest.await;
import static com.galsatix.mahjongvillage.Ads3InterstitialTest.config;
import static com.galsatix.mahjongvillage.Ads3InterstitialTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.applovin.mediation.ads.MaxInterstitialAd;
import com.eltenix.analytics.external.analytics.DTDAnalytics;
import com.mibefen.sdk.engine.MibeFen;
import com.mibefen.sdk.engine.listeners.AdIncidentInfo;

import org.cocos2dx.lib.ShadowMyActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppLovinHelperTest {
    /**
     * Static list, cleared before the activity is built, so the two set-up loads are its first
     * entries.
     */
    private final List<String> loads = MaxInterstitialAd.loads;
    private AppLovinHelper helper;

    @Before
    public void start() {
        loads.clear();
        MaxInterstitialAd.failWithCode = null;
        MaxInterstitialAd.revenue = 0;
        MibeFen.blockNext = null;
        DTDAnalytics.INSTANCE.calls.clear();
        helper = Robolectric.buildActivity(MyActivity.class).setup().get().appLovinHelper;
        idle();
        ShadowMyActivity.calls.clear();
    }

    @Test
    public void rewardedVideoLoadsShowsRewardsAndReloads() {
        assertEquals(Arrays.asList(helper.APPLOVIN_AD_REWARDED_S3, helper.APPLOVIN_AD_INTERSTITIAL_S3), loads);
        assertTrue(helper.CanShowRewarded());
        // The revenue is reported unchanged as the impression value, 0.02.
        MaxInterstitialAd.revenue = 0.02;
        assertTrue(helper.ShowAppLovinRewarded());
        idle();
        // The reward is verified to the game, and the ad is reloaded at S3 as the third load.
        assertEquals(Arrays.asList("cppRewardedVideoVerified(true)"), ShadowMyActivity.calls);
        assertEquals(Arrays.asList("adImpression(AppLovin,0.02,video," + helper.APPLOVIN_AD_REWARDED_S3 + ")"),
                DTDAnalytics.INSTANCE.calls);
        assertEquals(helper.APPLOVIN_AD_REWARDED_S3, loads.get(2));
        assertTrue(helper.CanShowRewarded());
    }

    @Test
    public void interstitialShowsAndReloadsAfterHiding() {
        assertTrue(helper.CanShowInterstitial());
        assertTrue(helper.ShowAppLovinInterstitial());
        idle();
        assertEquals(Arrays.asList("adImpression(AppLovin,0.0,interstitial," + helper.APPLOVIN_AD_INTERSTITIAL_S3 + ")"),
                DTDAnalytics.INSTANCE.calls);
        assertEquals(helper.APPLOVIN_AD_INTERSTITIAL_S3, loads.get(2));
        assertTrue(helper.CanShowInterstitial());
        // An interstitial show sends nothing to the native game.
        assertTrue(ShadowMyActivity.calls.isEmpty());
    }

    @Test
    public void failuresStepDownToS1ThenStopAndALaterCallStartsAgain() {
        // With every load failing, the chain steps from S3 through S2 to S1 and then stops, giving
        // exactly three loads and no return to S3.
        MaxInterstitialAd.failWithCode = 204;
        loads.clear();
        assertTrue(helper.ShowAppLovinInterstitial());
        idle();
        assertEquals(Arrays.asList(helper.APPLOVIN_AD_INTERSTITIAL_S3, helper.APPLOVIN_AD_INTERSTITIAL_S2,
                helper.APPLOVIN_AD_INTERSTITIAL_S1), loads);

        MaxInterstitialAd.failWithCode = null;
        // Returns false while nothing is loaded, but restarts the chain at S3, which succeeds once
        // the looper runs.
        assertFalse(helper.CanShowInterstitial());
        idle();
        assertEquals(4, loads.size());
        assertEquals(helper.APPLOVIN_AD_INTERSTITIAL_S3, loads.get(3));
        assertTrue(helper.CanShowInterstitial());

        // the rewarded chain likewise
        MaxInterstitialAd.failWithCode = 204;
        assertTrue(helper.ShowAppLovinRewarded());
        idle();
        assertEquals(Arrays.asList(helper.APPLOVIN_AD_REWARDED_S3, helper.APPLOVIN_AD_REWARDED_S2,
                helper.APPLOVIN_AD_REWARDED_S1), loads.subList(4, 7));
        MaxInterstitialAd.failWithCode = null;
        assertFalse(helper.CanShowRewarded());
        idle();
        // The rewarded chain restarts at S3 the same way, with one new load.
        assertEquals(Arrays.asList(helper.APPLOVIN_AD_REWARDED_S3), loads.subList(7, loads.size()));
        assertTrue(helper.CanShowRewarded());
    }

    @Test
    public void mibeFenMonitorsLoadsAndABlockedInterstitialIsNotShown() throws Exception {
        // These flags turn on AppLovin ads of both kinds and MibeFen monitoring.
        config("{\"mibefen_active\": true, \"mibefen_applovin_can_use\": true, \"applovin_ads\": true,"
                + " \"applovin_interstitial\": true, \"applovin_rewarded\": true}");
        // Waits for both monitors, which start on other threads, and for both ads to be ready.
        await(() -> helper.mibeFenInterstitialMonitored && helper.mibeFenRewardedMonitored
                && helper.CanShowInterstitial() && helper.CanShowRewarded());
        // The next interstitial is marked blocked: it still counts as loaded, but showing it
        // returns false and logs no impression, so only the first show's impression is recorded.
        MibeFen.blockNext = new AdIncidentInfo(false, "malicious");
        assertTrue(helper.ShowAppLovinInterstitial());
        idle();
        await(() -> helper.mibeFenInterstitialMonitored && helper.CanShowInterstitial());

        assertFalse(helper.ShowAppLovinInterstitial());
        idle();
        assertEquals(1, DTDAnalytics.INSTANCE.calls.size());
    }
}
