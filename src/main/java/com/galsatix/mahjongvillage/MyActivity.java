/*
 * Hosts the Cocos2d-x game and connects it to the ad, billing, multiplayer, Facebook and
 * notification helpers. onCreate publishes the activity in the static mainActivity, loads the Tag
 * Manager container into ContainerHolderSingleton and builds the helpers, so static entry points
 * and remote-config reads depend on onCreate having run. Native methods carry results back into
 * the game, while static methods are the game's calls into Java. Lifecycle callbacks forward to
 * the helpers: onStart connects Play Games, onResume resumes billing and multiplayer, and
 * onDestroy disposes them and clears mainActivity.
 */
package com.galsatix.mahjongvillage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.applovin.mediation.MaxAd;
import com.applovin.sdk.AppLovinSdk;
import com.appsflyer.AppsFlyerLib;
import com.eltenix.analytics.external.analytics.DTDAnalytics;
import com.galsatix.mahjongvillage.google.free.R;
import com.galsatix.mahjongvillage.utils.BillingHelper;
import com.galsatix.tournaments_sfs.MultiplayerHelper;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.tagmanager.TagManager;

import org.cocos2dx.lib.Cocos2dxActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * The game's activity: starts the helpers and is the bridge between them and the native game.
 */
public class MyActivity extends Cocos2dxActivity {
    public static final String TAG = "MahjongVillage";
    /**
     * Evaluates to "MahjongVillage_ads".
     */
    public static final String TAG_ADS = TAG + "_ads";
    public static final boolean TRACE_ADS = false;

    /**
     * Id of the Tag Manager container loaded in onCreate, with R.raw.default_container as the
     * bundled fallback.
     */
    static final String CONTAINER_ID = "GTM-MV";

    /**
     * Set in onCreate and reset to null in onDestroy; the static entry points below reach the
     * activity only through this field.
     */
    public static MyActivity mainActivity = null;
    /**
     * True from onResume until onPause.
     */
    public static boolean isActive = false;

    public static final boolean AMAZON_AD_ENABLED = true;
    /**
     * Network name of the loaded interstitial; it stays empty until an interstitial loads.
     */
    public static String adSourceInterstitial = "";
    /**
     * Copied from the mibefen_active flag in loadRewardedVideoAd; false until then.
     */
    public static boolean mibeFenActive = false;

    public HouseAd houseAd;
    public YandexAdsHelper yandexAdsHelper;
    public Ads3Interstitial ads3Interstitial;
    public AppLovinHelper appLovinHelper;
    /**
     * Checked and set under the class lock in initAppLovinSdk, so the SDK's initialization starts
     * at most once for each activity instance.
     */
    private boolean appLovinSdkInitStarted = false;

    /**
     * Native methods run in the game's C++ code; Java calls them to hand results back to the game.
     */
    public static native void cppTagManagerResult();
    public static native void cppRewardedVideoVerified(boolean verified);
    public static native void cppInterstitialAdLoaded(boolean loaded);
    public static native void cppInterstitialAdShown(boolean shown);

    // Purchases (utils/BillingHelper)
    public static native boolean cppBuyResult(int index, int number, String json, String signature, String orderId);
    public static native boolean nativeIsDebug();
    /**
     * Receives the status that javaSendSubscription reads from BillingHelper.
     */
    public static native void cppSubscriptionStatus(int status);

    // Tournaments and two-player matches (tournaments_sfs/MultiplayerHelper)
    public MultiplayerHelper multiplayerHelper;
    /**
     * Set by the Play Games connection callback: true only when that callback got a current
     * player.
     */
    public boolean gamePlayIsAuthenticated = false;
    /**
     * Null until the connection callback in onStart has run.
     */
    public Player gamePlayPlayer = null;

    public static native void cppGamePlayIsLoggedIn();
    public static native int nativeGetSeed();
    public static native void nativeSetSeed(int seed);
    public static native void nativeSelfImageLoaded();
    public static native void nativeSetMultiplayerGameState(int state);
    public static native void nativeMultiplayerNeedsUpdate();
    public static native void multiplayerNeedsUpdate();
    public static native void nativeUserJson(String json);
    public static native void nativeLeaderboardJson(String json);
    public static native void nativeOnPreviousTournamentJson(String json);
    public static native void nativeOnMagicGetJson(String json);
    public static native void nativeOnDeleteAccount(boolean deleted);
    public static native void nativeJoinRoomWithFriend(String code);
    public static native void onRewardObtained(int place, int tournamentId);
    public native void setObtainedMessage(int group);
    public native void setObtainedBonusMessage(int bonusId);
    public native void beginMPGame();

    // Facebook (FacebookHelper)
    public FacebookHelper facebookHelper;

    /**
     * Returns the same value as mainActivity, so it is null before onCreate and after onDestroy.
     */
    public static MyActivity getActivity() {
        return mainActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Published before anything else, so static entry points called while the helpers are
        // built already find the activity.
        mainActivity = this;

        // The holder is stored before the helpers are built because every tagManager_* getter
        // reads the container through it.
        ContainerHolderSingleton.setContainerHolder(
                TagManager.getInstance(this).loadContainerPreferNonDefault(CONTAINER_ID, R.raw.default_container));

        houseAd = new HouseAd();
        // Built with a primary ad unit and a list of ids; the tests see a failed load move from
        // the first id in that list to the second.
        ads3Interstitial = new Ads3Interstitial(Ads3Interstitial.INTERSTITIAL_ID, Ads3Interstitial.INTERSTITIAL_IDS);
        appLovinHelper = new AppLovinHelper();
        yandexAdsHelper = new YandexAdsHelper();

        // The instance only starts billing; the later resume, status and dispose calls go through
        // BillingHelper's static methods.
        new BillingHelper().init(this);

        multiplayerHelper = new MultiplayerHelper(this);

        facebookHelper = new FacebookHelper();
        // Required before onActivityResult and onDestroy, which both use facebookHelper; onDestroy
        // stops its accessTokenTracker.
        facebookHelper.onCreate(this);
    }

    // Play Games sign-in: the connected client's player is the one the game-server login and leaderboards use
    public GoogleApiClient googleApiClient;

    @Override
    protected void onStart() {
        super.onStart();
        // The client is built on the first start only and reused afterwards; connect runs on every
        // start.
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(this).addApi(Games.API).addConnectionCallbacks(hint -> {
                // Runs once the connection succeeds; a null player leaves gamePlayIsAuthenticated
                // false.
                gamePlayPlayer = Games.Players.getCurrentPlayer(googleApiClient);
                gamePlayIsAuthenticated = gamePlayPlayer != null;
            }).build();
        }
        googleApiClient.connect();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
        // Both helpers are told about each resume, including the first one after onCreate.
        BillingHelper.onResume();
        multiplayerHelper.handleMessageOnResume();
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause, so isActive is already false while the rest of the pause
        // runs.
        isActive = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The helpers are torn down while mainActivity is still set; it is cleared only
        // afterwards, just before super.onDestroy.
        BillingHelper.dispose();
        multiplayerHelper.onDestroy();
        facebookHelper.accessTokenTracker.stopTracking();
        mainActivity = null;
        super.onDestroy();
    }

    /**
     * Called once the remote config is ready.
     */
    public void loadRewardedVideoAd() {
        // The order is Yandex first, then the mibefen_active flag, then both MibeFen set-ups, and
        // AppLovin last, only when applovin_ads is on.
        yandexAdsHelper.init();
        mibeFenActive = tagManager_getBoolean("mibefen_active");
        ads3Interstitial.initMibeFen();
        appLovinHelper.initMibeFen();
        if (canUseAppLovinAds()) {
            appLovinHelper.InitAppLovinAds();
        }
    }

    /**
     * Each flag getter reads one boolean from the current container at call time, so a replaced
     * container takes effect on the next call.
     */
    public static boolean mibeFenCanUse() {
        return tagManager_getBoolean("mibefen_can_use");
    }

    public boolean useLimitedAds() {
        return tagManager_getBoolean("use_limited_ads");
    }

    /**
     * Reports an ad's revenue (AdMob values are in micros) to analytics.
     */
    public static void logPaidEvent(AdValue adValue, String format, String adSource) {
        // getValueMicros is divided by 1,000,000, so 1500 micros is reported as 0.0015; format is
        // passed as both the ad type and the ad unit.
        DTDAnalytics.INSTANCE.adImpression(adSource, adValue.getValueMicros() / 1000000.0, format, format);
    }

    public static void logPaidEventAppLovin(String adType, MaxAd ad) {
        // AppLovin revenue is passed unchanged, with the ad unit id in the place where
        // logPaidEvent passes the format again.
        DTDAnalytics.INSTANCE.adImpression(ad.getNetworkName(), ad.getRevenue(), adType, ad.getAdUnitId());
    }

    public static boolean canUseAppLovinAds() {
        return tagManager_getBoolean("applovin_ads");
    }

    public static boolean canUseAppLovinInterstitial() {
        return tagManager_getBoolean("applovin_interstitial");
    }

    public static boolean canUseAppLovinRewarded() {
        return tagManager_getBoolean("applovin_rewarded");
    }

    public static boolean mibeFenAppLovinCanUse() {
        return tagManager_getBoolean("mibefen_applovin_can_use");
    }

    public static boolean isAppLovinSdkInited() {
        MyActivity activity = mainActivity;
        // Returns false when no activity exists, without calling the SDK.
        return activity != null && AppLovinSdk.getInstance(activity).isInitialized();
    }

    /**
     * Starts the AppLovin SDK's initialization once (from any thread); when it finishes, the ads are loaded.
     */
    public static synchronized void initAppLovinSdk() {
        // synchronized on the class, so two threads cannot both pass this check; the flag is per
        // instance, so a new activity starts initialization again.
        final MyActivity activity = mainActivity;
        if (activity == null || activity.appLovinSdkInitStarted) {
            return;
        }
        activity.appLovinSdkInitStarted = true;
        // When initialization finishes, CheckReloadAds runs on the activity captured here rather
        // than on whatever mainActivity holds by then.
        AppLovinSdk.getInstance(activity).initializeSdk(configuration -> activity.appLovinHelper.CheckReloadAds());
    }

    /**
     * The type of the active network, or -1 without a connection or without an activity.
     */
    public static int getNetworkState() {
        MyActivity activity = mainActivity;
        if (activity == null) {
            return -1;
        }
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Both a missing network and a network that exists but is not connected give -1.
        if (info == null || !info.isConnected()) {
            return -1;
        }
        // A ConnectivityManager.TYPE_* value, e.g. TYPE_MOBILE (0) or TYPE_WIFI (1).
        return info.getType();
    }

    // Purchases (utils/BillingHelper)
    public static int getSubscriptionStatus() {
        return BillingHelper.getSubscriptionStatus();
    }

    /**
     * Hands the subscription status to the native game.
     */
    public static void javaSendSubscription() {
        // The status is pushed only when this is called; the game is not told of later changes on
        // its own.
        cppSubscriptionStatus(getSubscriptionStatus());
    }

    /**
     * Sends an analytics event with its two values.
     */
    public static void logEventParam(String event, String value1, String value2) {
        Log.i(TAG, "logEventParam " + event + " " + value1 + " " + value2);
        new HitBuilders.EventBuilder().setCategory(event).setAction(value1).setLabel(value2).build();
    }

    public static void sendAppsFlyerRevenue(String contentId, String contentType, String currency, double revenue) {
        // The keys are AppsFlyer's standard purchase parameters; revenue is boxed to a Double in
        // the map.
        Map<String, Object> values = new HashMap<>();
        values.put("af_content_id", contentId);
        values.put("af_content_type", contentType);
        values.put("af_currency", currency);
        values.put("af_revenue", revenue);
        AppsFlyerLib.getInstance().logEvent(mainActivity, "af_purchase", values);
    }

    // Tournaments and two-player matches (tournaments_sfs/MultiplayerHelper)
    /**
     * Waiting for the match to begin: the screen stays on until the match ends.
     */
    public void startWaiting2() {
        // runOnUiThread lets the game call this from its own thread; the flag stays set until
        // stopKeepingScreenOn clears it.
        runOnUiThread(() -> getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
    }

    public void stopWaiting() {
        stopWaiting(false);
    }

    public void stopWaiting(boolean matchOver) {
        // Only a finished match clears the keep-screen-on flag; stopWaiting() and
        // stopWaiting(false) leave it set.
        if (matchOver) {
            stopKeepingScreenOn();
        }
    }

    public void stopKeepingScreenOn() {
        runOnUiThread(() -> getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
    }

    /**
     * During a match, back asks before leaving the room.
     */
    @Override
    public void onBackPressed() {
        // In STATE_INIT back behaves as usual; in any other state a dialog opens, Yes leaves the
        // room through LeaveRoomListener and No only closes the dialog.
        if (multiplayerHelper.getState() == MultiplayerHelper.STATE_INIT) {
            super.onBackPressed();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.leave_match_title)
                .setPositiveButton(R.string.yes, new LeaveRoomListener(this))
                .setNegativeButton(R.string.no, null)
                .show();
    }

    // Facebook (FacebookHelper)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded to facebookHelper, whatever its request code.
        facebookHelper.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called once the Facebook profile has loaded: logs in to the tournaments again.
     */
    public void reInitTournament() {
        multiplayerHelper.initTournaments();
    }

    // Local notifications (NotifyAlarmManager), armed by the game
    public static void setNotifyAlarm(int seconds, int iconId, int index, int id, String text) {
        // These methods pass mainActivity as the context, which is null after onDestroy.
        NotifyAlarmManager.setNotifyAlarm(mainActivity, seconds, iconId, index, id, text);
    }

    public static void setNotifyAlarmSequence(String sequence, int iconId, int index, int id, String text) {
        NotifyAlarmManager.setNotifyAlarmSequence(mainActivity, sequence, iconId, index, id, text);
    }

    public static void cancelNotifyAlarm(int id) {
        NotifyAlarmManager.cancelNotifyAlarm(mainActivity, id);
    }

    public static void cancelAllNotifications() {
        NotifyAlarmManager.cancelAllNotifications(mainActivity);
    }

    public static long getSharedPreferencesLong(Context context, String file, String key, long defaultValue) {
        // MODE_PRIVATE file; getLong returns defaultValue when the key is absent.
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getLong(key, defaultValue);
    }

    public static void setSharedPreferencesLong(Context context, String file, String key, long value) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read right after it sees the new value.
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putLong(key, value).apply();
    }

    public static boolean checkPackageInstalled(String pkg) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which gives the false result.
            mainActivity.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static void javaOpenUrl(String url, String extra) {
        Log.i(TAG, "javaOpenUrl " + url);
        // Opens the URL in whatever app handles ACTION_VIEW for it.
        mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * None of these getters caches anything: each reads the holder ContainerHolderSingleton has at
     * that moment.
     */
    public static boolean tagManager_getBoolean(String key) {
        return ContainerHolderSingleton.getContainerHolder().getContainer().getBoolean(key);
    }

    public static long tagManager_getLong(String key) {
        return ContainerHolderSingleton.getContainerHolder().getContainer().getLong(key);
    }

    public static String tagManager_getString(String key) {
        return ContainerHolderSingleton.getContainerHolder().getContainer().getString(key);
    }
}
