/*
 * Builds the activity through its whole lifecycle and drains both loopers, then prints the state
 * reached through MyActivity's static getters and the native calls recorded during start-up.
 */
package com.galsatix.mahjongvillage;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.games.Games;

import org.cocos2dx.lib.ShadowMyActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs MyActivity under Robolectric with the stand-ins and prints what reached the
 * native game and what the activity set up. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        // Signs in before setup because onStart's connection callback reads the current player,
        // and the print below reads that player's display name.
        Games.Players.signIn("g1", "Player One", null);
        MyActivity activity = Robolectric.buildActivity(MyActivity.class).setup().get();
        // The main looper runs posted UI work, and the GL looper runs work queued for the game
        // thread, so native calls made there are recorded too.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity.getGLLooper()).idle();

        System.out.println("== MyActivity started: resumed=" + MyActivity.isActive
                + ", network=" + MyActivity.getNetworkState());
        System.out.println("remote config: house_ads_priority=" + MyActivity.tagManager_getString("house_ads_priority")
                + ", house_ads_countdown=" + MyActivity.tagManager_getLong("house_ads_countdown")
                + ", yandex_ads=" + MyActivity.tagManager_getString("yandex_ads"));
        System.out.println("helpers: houseAd=" + (activity.houseAd != null)
                + ", ads3Interstitial=" + (activity.ads3Interstitial != null)
                + ", appLovinHelper=" + (activity.appLovinHelper != null)
                + " (AppLovin SDK initialized=" + MyActivity.isAppLovinSdkInited() + ")"
                + ", yandexAdsHelper=" + (activity.yandexAdsHelper != null)
                + " (Yandex on=" + activity.yandexAdsHelper.enabled + ")"
                + ", facebookHelper=" + (activity.facebookHelper != null)
                + ", multiplayerHelper=" + (activity.multiplayerHelper != null));
        System.out.println("Play Games: signed in as " + activity.gamePlayPlayer.getDisplayName());
        System.out.println("native game heard:");
        // Each entry is one native call, written as name(args), in the order it was made.
        for (String call : ShadowMyActivity.calls) {
            System.out.println("  " + call);
        }
    }
}
