/*
 * Tests the house-ad overlay run by MyActivity.houseAd: the rewarded countdown and its reward, the
 * store link opened on a tap, duplicate show requests, and the rotation index saved under
 * "houseAds"/"currentIndex". Each test starts a fresh activity with the call log cleared and the
 * main looper idled.
 */
package com.galsatix.mahjongvillage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.galsatix.mahjongvillage.google.free.R;

import org.cocos2dx.lib.ShadowMyActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HouseAdTest {
    private MyActivity activity;

    @Before
    public void start() {
        ShadowMyActivity.calls.clear();
        activity = Robolectric.buildActivity(MyActivity.class).setup().get();
        // Idling runs the startup work posted to the main looper before a test shows an ad.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rewardedAdClosesAfterCountdownAndGrantsReward() {
        activity.houseAd.showHouseAd(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.houseAd.isShowing);
        // After the first ad is shown, the saved index already points at the next one.
        assertEquals(1, MyActivity.getSharedPreferencesLong(activity, "houseAds", "currentIndex", 0));

        // A close before the countdown ends leaves the ad up and grants nothing.
        activity.findViewById(R.id.house_ad_close_btn_container).performClick();
        assertNotNull(activity.findViewById(R.id.house_ad_image));
        assertFalse(ShadowMyActivity.calls.contains("cppRewardedVideoVerified(true)"));

        // The button opens the advertised app's Play Store page, tagged with the house-ads
        // campaign.
        activity.findViewById(R.id.house_ad_button).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("market://details?id=com.galsatix.mahjong3.google.free&utm_source=house_ads&utm_campaign=mahjong_village_rewarded",
                opened.getDataString());

        // Eleven seconds passes the 10 s countdown that the remote config supplies.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        activity.findViewById(R.id.house_ad_close_btn_container).performClick();
        assertNull(activity.findViewById(R.id.house_ad_image));
        assertFalse(activity.houseAd.isShowing);
        assertTrue(ShadowMyActivity.calls.contains("cppRewardedVideoVerified(true)"));
    }

    @Test
    public void twoShowRequestsFromTheGameThreadPutUpOneAdThatCloses() {
        // Both requests run on the GL looper. Idling it and then the main looper puts up the
        // overlay, and a single close then removes the image, so only one overlay was added.
        activity.runOnGLThread(() -> {
            activity.houseAd.showHouseAd(false);
            activity.houseAd.showHouseAd(false);
        });
        shadowOf(activity.getGLLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.house_ad_close_btn_container).performClick();
        assertNull(activity.findViewById(R.id.house_ad_image));
    }

    @Test
    public void rotationSkipsInstalledAppsAndContinuesFromPreferences() {
        // With the first app in the rotation installed and the index preset to 1, the ad shown
        // opens a different app, and the saved index moves on to 2.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.galsatix.mahjong3.google.free";
        shadowOf(activity.getPackageManager()).installPackage(installed);
        MyActivity.setSharedPreferencesLong(activity, "houseAds", "currentIndex", 1);

        activity.houseAd.showHouseAd(false);
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping the image also opens the store.
        activity.findViewById(R.id.house_ad_image).performClick();
        assertEquals("market://details?id=com.galsatix.mahjong&utm_source=house_ads&utm_campaign=mahjong_village_rewarded",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(2, MyActivity.getSharedPreferencesLong(activity, "houseAds", "currentIndex", 0));

        activity.findViewById(R.id.house_ad_close_btn_container).performClick();
        assertFalse(activity.houseAd.isShowing);
        // A non-rewarded ad closes at once and grants no reward.
        assertFalse(ShadowMyActivity.calls.contains("cppRewardedVideoVerified(true)"));
    }
}
