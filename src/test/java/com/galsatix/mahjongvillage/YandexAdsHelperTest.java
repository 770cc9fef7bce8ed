/*
 * Tests YandexAdsHelper, which the "yandex_ads" JSON in the Tag Manager container turns on. It
 * covers banner placement, interstitial and rewarded loads, load retries and reloads after a show.
 * AdRequest.requests records each load's ad-unit id in order, and the failCode and failShow
 * statics make loads or shows fail; clear() resets them because they outlive a test.
 */
package com.galsatix.mahjongvillage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.interstitial.InterstitialAd;
import com.yandex.mobile.ads.rewarded.RewardedAd;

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

@RunWith(RobolectricTestRunner.class)
public class YandexAdsHelperTest {
    private MyActivity activity;

    @Before
    public void clear() {
        ShadowMyActivity.calls.clear();
        AdRequest.requests.clear();
        AdRequest.failCode = 0;
        InterstitialAd.failShow = false;
        RewardedAd.failShow = false;
    }

    // Starts MyActivity as setup() does, with the test's yandex_ads value in the container it delivers
    // first (init() keeps its first result, so a later container could not turn Yandex on).
    private YandexAdsHelper start(String yandexAds) throws Exception {
        // Only create() runs here. The container is set before start(), so it is the first one
        // delivered; null keeps the default container.
        ActivityController<MyActivity> controller = Robolectric.buildActivity(MyActivity.class).create();
        if (yandexAds != null) {
            ContainerHolderSingleton.setContainerHolder(new ContainerHolder(new Container("GTM-MV",
                    new JSONObject().put("yandex_ads", yandexAds))));
        }
        // These are the remaining lifecycle steps that setup() would run.
        activity = controller.start().postCreate(null).resume().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.yandexAdsHelper;
    }

    private YandexAdsHelper startEnabled() throws Exception {
        // enabled is 1, with one ad-unit id for each ad kind.
        return start("{\"enabled\":1,\"banner_id\":\"ban-1\",\"interstitial_id\":\"int-1\",\"rewarded_id\":\"rew-1\"}");
    }

    @Test
    public void defaultContainerKeepsYandexOffAndItsOwnValueTurnsItOn() throws Exception {
        // The default container leaves Yandex off, and no load is made.
        assertFalse(start(null).enabled);
        assertTrue(AdRequest.requests.isEmpty());

        YandexAdsHelper helper = startEnabled();
        assertTrue(helper.enabled);
        // Turning Yandex on preloads the interstitial and the rewarded ad at start; the banner
        // loads only when asked.
        assertEquals(Arrays.asList("int-1", "rew-1"), AdRequest.requests);
    }

    @Test
    public void bannerIsAddedAtTheBottomLoadedShownAndHidden() throws Exception {
        YandexAdsHelper helper = startEnabled();
        // The banner becomes the last child of the content frame, so it draws above the game view.
        // Its request is the third, after the two preloads.
        helper.bannerLoad(true);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        View banner = content.getChildAt(content.getChildCount() - 1);
        assertTrue(banner instanceof BannerAdView);
        assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
        assertEquals("ban-1", AdRequest.requests.get(2));
        assertEquals(View.VISIBLE, banner.getVisibility());

        // INVISIBLE hides the banner but keeps its layout space.
        helper.bannerShow(false);
        assertEquals(View.INVISIBLE, banner.getVisibility());
    }

    @Test
    public void interstitialShowsPreloadsAndRetriesFailuresAfterTheRestOf4s() throws Exception {
        YandexAdsHelper helper = startEnabled();
        assertTrue(helper.interstitialCanShow());
        // Showing an interstitial loads the next one right away, which is the third request.
        helper.interstitialShow();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("int-1", "rew-1", "int-1"), AdRequest.requests);
        assertTrue(helper.interstitialCanShow());

        // Code 3 is not retried, even after 4 s.
        AdRequest.failCode = 3;
        helper.interstitialLoad();
        // Five seconds passes the 4 s window, and still no fifth request is made.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(helper.interstitialCanShow());
        assertEquals(4, AdRequest.requests.size());

        // Another code fails 3.5 s after its request: the retry waits the last 0.5 s.
        AdRequest.failCode = 2;
        helper.interstitialLoad();
        ShadowSystemClock.advanceBy(Duration.ofMillis(3500));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, AdRequest.requests.size());
        AdRequest.failCode = 0;
        // failCode is reset first so the retry succeeds. The test then waits in wall-clock time,
        // polling every 10 ms for up to 5 s, until the sixth request appears.
        long deadline = System.nanoTime() + 5_000_000_000L;
        while (AdRequest.requests.size() < 6 && System.nanoTime() < deadline) {
            Thread.sleep(10);
        }
        // Idling delivers the successful load, so the interstitial can show again.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(helper.interstitialCanShow());
    }

    @Test
    public void adsThatFailToShowAreReplaced() throws Exception {
        YandexAdsHelper helper = startEnabled();
        // Both shows fail, and each failure starts a new load of its own unit, giving the third
        // and fourth requests.
        InterstitialAd.failShow = true;
        RewardedAd.failShow = true;
        helper.interstitialShow();
        helper.rewardedShow(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("int-1", "rew-1", "int-1", "rew-1"), AdRequest.requests);
        assertTrue(helper.interstitialCanShow());
        assertTrue(helper.rewardedCanShow());
    }

    @Test
    public void rewardedShowGrantsTheRewardAndReloads() throws Exception {
        YandexAdsHelper helper = startEnabled();
        assertTrue(helper.rewardedCanShow());
        // The argument 1 is passed as is. The reward reaches the game through
        // cppRewardedVideoVerified.
        helper.rewardedShow(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowMyActivity.calls.contains("cppRewardedVideoVerified(true)"));
        // Reloaded when shown and again when dismissed.
        assertEquals(Arrays.asList("int-1", "rew-1", "rew-1", "rew-1"), AdRequest.requests);
        assertTrue(helper.rewardedCanShow());
    }
}
