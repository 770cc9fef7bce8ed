// Stand-in for the native (C++) game: implements the natives of MyActivity, records each call with
// its arguments in calls, and returns plain values.
package org.cocos2dx.lib;

import com.galsatix.mahjongvillage.MyActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(MyActivity.class)
public class ShadowMyActivity extends ShadowActivity {
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    static void record(String name, Object... args) {
        StringBuilder call = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            call.append(i > 0 ? "," : "").append(args[i]);
        }
        calls.add(call.append(')').toString());
    }

    @Implementation
    protected static void cppTagManagerResult() {
        record("cppTagManagerResult");
    }

    @Implementation
    protected static void cppRewardedVideoVerified(boolean verified) {
        record("cppRewardedVideoVerified", verified);
    }

    @Implementation
    protected static boolean cppBuyResult(int index, int number, String json, String signature, String orderId) {
        record("cppBuyResult", index, number, json, signature, orderId);
        return true;
    }

    /**
     * This always gives false and records the call, whatever the native game would answer.
     */
    @Implementation
    protected static boolean nativeIsDebug() {
        record("nativeIsDebug");
        return false;
    }

    @Implementation
    protected static void cppSubscriptionStatus(int status) {
        record("cppSubscriptionStatus", status);
    }

    @Implementation
    protected static void cppInterstitialAdLoaded(boolean loaded) {
        record("cppInterstitialAdLoaded", loaded);
    }

    @Implementation
    protected static void cppInterstitialAdShown(boolean shown) {
        record("cppInterstitialAdShown", shown);
    }

    // Tournaments and two-player matches
    public static final int SEED = 4242;

    /**
     * This always returns the fixed SEED, which MultiplayerHelperTest looks for in the map-select
     * packet.
     */
    @Implementation
    protected static int nativeGetSeed() {
        record("nativeGetSeed");
        return SEED;
    }

    @Implementation
    protected static void cppGamePlayIsLoggedIn() {
        record("cppGamePlayIsLoggedIn");
    }

    @Implementation
    protected static void nativeSetSeed(int seed) {
        record("nativeSetSeed", seed);
    }

    @Implementation
    protected static void nativeSelfImageLoaded() {
        record("nativeSelfImageLoaded");
    }

    @Implementation
    protected static void nativeSetMultiplayerGameState(int state) {
        record("nativeSetMultiplayerGameState", state);
    }

    @Implementation
    protected static void nativeMultiplayerNeedsUpdate() {
        record("nativeMultiplayerNeedsUpdate");
    }

    @Implementation
    protected static void multiplayerNeedsUpdate() {
        record("multiplayerNeedsUpdate");
    }

    @Implementation
    protected static void nativeUserJson(String json) {
        record("nativeUserJson", json);
    }

    @Implementation
    protected static void nativeLeaderboardJson(String json) {
        record("nativeLeaderboardJson", json);
    }

    @Implementation
    protected static void nativeOnPreviousTournamentJson(String json) {
        record("nativeOnPreviousTournamentJson", json);
    }

    @Implementation
    protected static void nativeOnMagicGetJson(String json) {
        record("nativeOnMagicGetJson", json);
    }

    @Implementation
    protected static void nativeOnDeleteAccount(boolean deleted) {
        record("nativeOnDeleteAccount", deleted);
    }

    @Implementation
    protected static void nativeJoinRoomWithFriend(String code) {
        record("nativeJoinRoomWithFriend", code);
    }

    @Implementation
    protected static void onRewardObtained(int place, int tournamentId) {
        record("onRewardObtained", place, tournamentId);
    }

    @Implementation
    protected void setObtainedMessage(int group) {
        record("setObtainedMessage", group);
    }

    @Implementation
    protected void setObtainedBonusMessage(int bonusId) {
        record("setObtainedBonusMessage", bonusId);
    }

    @Implementation
    protected void beginMPGame() {
        record("beginMPGame");
    }
}
