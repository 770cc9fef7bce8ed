package com.galsatix.mahjongvillage;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.galsatix.mahjongvillage.google.free.R;
import com.galsatix.mahjongvillage.utils.BillingHelper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.tagmanager.TagManager;

import org.cocos2dx.lib.Cocos2dxActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * The game's activity: starts the helpers and is the bridge between them and the native game.
 */
public class MyActivity extends Cocos2dxActivity {
    public static final String TAG = "MahjongVillage";
    public static final String TAG_ADS = TAG + "_ads";
    public static final boolean TRACE_ADS = false;

    static final String CONTAINER_ID = "GTM-MV";

    public static MyActivity mainActivity = null;
    public static boolean isActive = false;

    public HouseAd houseAd;
    public YandexAdsHelper yandexAdsHelper;

    public static native void cppTagManagerResult();
    public static native void cppRewardedVideoVerified(boolean verified);

    // Purchases (utils/BillingHelper)
    public static native boolean cppBuyResult(int index, int number, String json, String signature, String orderId);
    public static native boolean nativeIsDebug();
    public static native void cppSubscriptionStatus(int status);

    public static MyActivity getActivity() {
        return mainActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = this;

        ContainerHolderSingleton.setContainerHolder(
                TagManager.getInstance(this).loadContainerPreferNonDefault(CONTAINER_ID, R.raw.default_container));

        houseAd = new HouseAd();
        yandexAdsHelper = new YandexAdsHelper();

        new BillingHelper().init(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
        BillingHelper.onResume();
    }

    @Override
    protected void onPause() {
        isActive = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        BillingHelper.dispose();
        mainActivity = null;
        super.onDestroy();
    }

    /**
     * Called once the remote config is ready.
     */
    public void loadRewardedVideoAd() {
        yandexAdsHelper.init();
    }

    /**
     * The type of the active network, or -1 without a connection.
     */
    public static int getNetworkState() {
        ConnectivityManager cm = (ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return -1;
        }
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
        Map<String, Object> values = new HashMap<>();
        values.put("af_content_id", contentId);
        values.put("af_content_type", contentType);
        values.put("af_currency", currency);
        values.put("af_revenue", revenue);
        AppsFlyerLib.getInstance().logEvent(mainActivity, "af_purchase", values);
    }

    public static long getSharedPreferencesLong(Context context, String file, String key, long defaultValue) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getLong(key, defaultValue);
    }

    public static void setSharedPreferencesLong(Context context, String file, String key, long value) {
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putLong(key, value).apply();
    }

    public static boolean checkPackageInstalled(String pkg) {
        try {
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
        mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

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
