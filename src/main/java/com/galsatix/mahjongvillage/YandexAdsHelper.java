/*
 * Loads and shows Yandex Mobile Ads banner, interstitial and rewarded ads. When ads are enabled,
 * init reads the config once and creates the interstitial and rewarded loaders, each of which
 * starts loading at once; the banner view is made on the first visible bannerLoad or bannerShow.
 * For each format, SDK listeners set an AdState to LOADED on success or NONE on failure, with a
 * timed retry for interstitial and rewarded ads. Showing an ad starts the next load, and a granted
 * reward goes to native code through MyActivity.cppRewardedVideoVerified. This state is touched
 * from the caller's thread, UI-thread runnables, SDK callbacks and Timer threads.
 */
package com.galsatix.mahjongvillage;

import android.graphics.Color;
import android.graphics.Point;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdSize;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.interstitial.InterstitialAd;
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader;
import com.yandex.mobile.ads.rewarded.Reward;
import com.yandex.mobile.ads.rewarded.RewardedAd;
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener;
import com.yandex.mobile.ads.rewarded.RewardedAdLoadListener;
import com.yandex.mobile.ads.rewarded.RewardedAdLoader;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class YandexAdsHelper {

    /**
     * LOADING stops a new banner or interstitial request and makes the show methods return early.
     * LOADED means the held ad can be shown, and NONE covers both never loaded and failed.
     */
    private enum AdState{
        NONE,
        LOADING,
        LOADED,
    }

    private static final String TAG_YANDEX = MyActivity.TAG_ADS + "_YAN";
    private static final String TAG_BANNER = TAG_YANDEX + "_BANNER";
    private static final String TAG_INTERSTITIAL = TAG_YANDEX + "_INTERSTITIAL";
    private static final String TAG_REWARDED = TAG_YANDEX + "_REWARDED";

    private static final boolean TRACE_ADS = false;
    /**
     * Retry pauses are measured from when the last request started. Example: a failure 1,500 ms
     * after the request waits 4,000 - 1,500 = 2,500 ms; a failure after 5,000 ms gives -1,000, and
     * the pause methods retry at once.
     */
    private static final int INTERSTITIAL_LOAD_ATTEMPT_PAUSE_MILLIS = 1000 * 4;
    private static final int REWARDED_LOAD_ATTEMPT_PAUSE_MILLIS = 1000 * 4;

    YandexAdsHelper(){
    }

    private BannerAdView mBannerAdView = null;
    private AdState bannerState = AdState.NONE;

    /**
     * Only tracks state. A failed banner load is not retried; the next bannerLoad(true) requests
     * again, as it also does while LOADED.
     */
    protected BannerAdEventListener mBannerAdEventListener = new BannerAdEventListener() {
        @Override
        public void onAdLoaded() {
            bannerState = AdState.LOADED;
        }

        @Override
        public void onAdFailedToLoad(AdRequestError adRequestError) {
            bannerState = AdState.NONE;
        }

        @Override
        public void onAdClicked() {
        }

        @Override
        public void onLeftApplication() {
        }

        @Override
        public void onReturnedToApplication() {
        }

        @Override
        public void onImpression(@Nullable ImpressionData impressionData) {
        }
    };


    private InterstitialAdLoader mInterstitialAdLoader = null;
    private InterstitialAd mInterstitialAd = null;
    private AdState interstitialState = AdState.NONE;
    private Timer interstitialTimer = null;
    private long interstitialLastMillis = 0;

    protected InterstitialAdLoadListener mInterstitialAdLoadListener = new InterstitialAdLoadListener() {
        @Override
        public void onAdLoaded(InterstitialAd interstitialAd) {
            mInterstitialAd = interstitialAd;
            // The event listener is attached here so that showing this ad triggers the next load.
            mInterstitialAd.setAdEventListener(mInterstitialAdEventListener);
            interstitialState = AdState.LOADED;
        }

        @Override
        public void onAdFailedToLoad(@NonNull AdRequestError adRequestError) {
            interstitialState = AdState.NONE;
            // Any error other than code 3 schedules a retry. Code 3 leaves the state NONE until a
            // later interstitialShow or interstitialLoad asks again.
            if(adRequestError.getCode() != 3){
                long pause = INTERSTITIAL_LOAD_ATTEMPT_PAUSE_MILLIS - (System.currentTimeMillis() - interstitialLastMillis);
                interstitialLoadPause(pause);
            }
        }
    };

    protected InterstitialAdEventListener mInterstitialAdEventListener = new InterstitialAdEventListener() {

        // interstitialLoad skips only LOADING, so from LOADED it starts a new request at once.
        // interstitialCanShow is false from here until that ad loads, and dismissal needs no
        // action.
        @Override
        public void onAdShown() {
            interstitialLoad();
        }

        // An ad that failed to show is spent as well, so a new one is requested.
        @Override
        public void onAdFailedToShow(@NonNull AdError adError) {
            interstitialLoad();
        }

        @Override
        public void onAdDismissed() {
        }

        @Override
        public void onAdClicked() {
        }

        @Override
        public void onAdImpression(@Nullable ImpressionData impressionData) {
        }
    };

    private RewardedAdLoader mRewardedAdLoader = null;
    private RewardedAd mRewardedAd = null;
    private AdState rewardedState = AdState.NONE;
    private int rewardedType = -1;
    private Timer rewardedTimer = null;
    private long rewardedLastMillis = 0;

    protected RewardedAdLoadListener mRewardedAdLoadListener = new RewardedAdLoadListener() {
        @Override
        public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
            mRewardedAd = rewardedAd;
            mRewardedAd.setAdEventListener(mRewardedAdEventListener);
            rewardedState = AdState.LOADED;
        }

        @Override
        public void onAdFailedToLoad(@NonNull AdRequestError adRequestError) {
            rewardedState = AdState.NONE;
            // Same retry rule as the interstitial, with its own timer and start time.
            if(adRequestError.getCode() != 3){
                long pause = REWARDED_LOAD_ATTEMPT_PAUSE_MILLIS - (System.currentTimeMillis() - rewardedLastMillis);
                rewardedLoadPause(pause);
            }
        }
    };

    /**
     * rewardedLoad has no LOADING check, so onAdShown and onAdDismissed each start a request for a
     * single showing.
     */
    protected RewardedAdEventListener mRewardedAdEventListener = new RewardedAdEventListener() {
        @Override
        public void onAdShown() {
            rewardedLoad();
        }

        @Override
        public void onAdFailedToShow(@NonNull AdError adError) {
            rewardedLoad();
        }

        @Override
        public void onAdDismissed() {
            rewardedLoad();
        }

        @Override
        public void onRewarded(@NonNull Reward reward) {
            // This is the only place success is reported; closing an ad without a reward reports
            // nothing.
            MyActivity.cppRewardedVideoVerified(true);
        }

        @Override
        public void onAdClicked() {
        }

        @Override
        public void onAdImpression(@Nullable ImpressionData impressionData) {
        }
    };

    /**
     * inited makes init run once. enabled is its result and stays false until init reads a config
     * that turns ads on.
     */
    private boolean inited = false;
    public boolean enabled = false;

    /**
     * Used as ad unit ids. init replaces all three from the config only when the config turns ads
     * on.
     */
    private String bannerId = "YANDEX_BANNER_AD_UNIT_ID";
    private String interstitialId = "YANDEX_INTERSTITIAL_AD_UNIT_ID";
    private String rewardedId = "YANDEX_REWARDED_AD_UNIT_ID";

    /**
     * Repeat calls return the first result. The config is JSON from the tag manager under
     * "yandex_ads", with "enabled" and three ad unit ids. An empty or unparsable value keeps the
     * defaults with ads disabled. If "enabled" is nonzero but an id is missing, ads are disabled
     * too.
     */
    public boolean init(){
        if(inited){
            return enabled;
        }
        String ads_data = MyActivity.tagManager_getString("yandex_ads");
        if(!ads_data.isEmpty()){
            try {
                JSONObject json = new JSONObject(ads_data);
                enabled = json.getInt("enabled") != 0;
                if(enabled){
                    bannerId = json.getString("banner_id");
                    interstitialId = json.getString("interstitial_id");
                    rewardedId = json.getString("rewarded_id");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                enabled = false;
            }
        }
        // If MyActivity.getActivity() is null now, the init methods make no loaders. Because
        // inited is set anyway, later interstitial and rewarded loads do nothing.
        if(enabled){
            interstitialInit();
            rewardedInit();
        }
        inited = true;
        return enabled;
    }

    /**
     * Builds the banner once, sized by stickySize from the default display's width, and adds it at
     * the bottom centre on the UI thread. The closing bannerLoad(false) only queues an INVISIBLE
     * change. When called from bannerLoad(true), the UI thread runs add, INVISIBLE, then the
     * caller's VISIBLE, so the banner ends visible.
     */
    private void bannerInit(){
        if(mBannerAdView == null){
            final MyActivity activity = MyActivity.getActivity();
            if(activity == null){
                return;
            }

            Display display = activity.getWindowManager().getDefaultDisplay();
            Point outPoint = new Point();
            display.getSize(outPoint);
            BannerAdSize adSize = BannerAdSize.stickySize(activity, outPoint.x);

            mBannerAdView = new BannerAdView(activity);
            mBannerAdView.setAdUnitId(bannerId);
            mBannerAdView.setAdSize(adSize);
            mBannerAdView.setBannerAdEventListener(mBannerAdEventListener);
            mBannerAdView.setBackgroundColor(Color.BLACK);

            // Creating a parameter object that decides where and how the banner is displayed on the screen.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;

                    activity.addContentView(mBannerAdView, layoutParams);
                }
            });

            bannerLoad(false);
        }
    }

    /**
     * A visible call starts a request unless one is LOADING, so a call while LOADED fetches a
     * fresh banner. A hidden call only hides an existing view. Without an activity nothing
     * happens, not even hiding.
     */
    public void bannerLoad(final boolean visible){
        final MyActivity activity = MyActivity.getActivity();
        if(activity == null){
            return;
        }
        if(visible && bannerState != AdState.LOADING){
            bannerInit();
            AdRequest adRequest = new AdRequest.Builder().build();
            mBannerAdView.loadAd(adRequest);
            bannerState = AdState.LOADING;
        }
        if(mBannerAdView != null){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mBannerAdView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                }
            });
        }
    }

    /**
     * With no banner yet this defers to bannerLoad, so bannerShow(false) creates nothing. Once the
     * view exists it only toggles visibility and never requests a new ad.
     */
    public void bannerShow(final boolean visible){
        if(mBannerAdView == null){
            bannerLoad(visible);
        }
        else{
            final MyActivity activity = MyActivity.getActivity();
            if(activity == null){
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mBannerAdView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                }
            });
        }
    }

    /**
     * Sets visibility directly on the calling thread, unlike the other banner methods, so callers
     * must be on the UI thread.
     */
    public void bannerSetVisibility(final boolean visible){
        if(mBannerAdView != null) {
            mBannerAdView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }


    /**
     * The loader is made once and reused for every request, and the first load starts here.
     */
    private void interstitialInit(){
        if(mInterstitialAdLoader == null){
            final MyActivity activity = MyActivity.getActivity();
            if(activity == null){
                return;
            }
            mInterstitialAdLoader = new InterstitialAdLoader(activity);
            mInterstitialAdLoader.setAdLoadListener(mInterstitialAdLoadListener);

            interstitialLoad();
        }
    }

    public void interstitialShow(){
        final MyActivity activity = MyActivity.getActivity();
        if(activity == null){
            return;
        }
        // While LOADING there is nothing to show. The state is checked again inside the runnable
        // because a callback can change it before that runs, and a NONE state there starts a new
        // load instead.
        if(interstitialState == AdState.LOADING){
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (interstitialState == AdState.LOADED) {
                    mInterstitialAd.show(activity);
                }else{
                    interstitialLoad();
                }
            }
        });
    }

    public boolean interstitialCanShow(){
        return interstitialState == AdState.LOADED;
    }

    public void interstitialLoad(){
        if(interstitialState == AdState.LOADING){
            return;
        }

        // No loader exists when init did not create one, for example with ads disabled or no
        // activity.
        if(mInterstitialAdLoader == null){
            return;
        }

        final AdRequestConfiguration adRequestConfiguration = new AdRequestConfiguration.Builder(interstitialId)
                .build();
        mInterstitialAdLoader.loadAd(adRequestConfiguration);
        interstitialState = AdState.LOADING;
        // The start time feeds the retry pause in the load listener.
        interstitialLastMillis = System.currentTimeMillis();
    }

    private void interstitialLoadPause(long pause){
        if(pause <= 0){
            interstitialLoad();
            return;
        }

        // Only the latest retry stays scheduled. Each new Timer owns its own thread, and
        // interstitialLoad runs on that thread.
        if(interstitialTimer != null){
            try {
                interstitialTimer.cancel();
                interstitialTimer = null;
            }catch(Exception ex){
            }
        }

        interstitialTimer = new Timer();
        interstitialTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                interstitialLoad();
            }
        }, pause);
    }

    /**
     * Creates the rewarded loader and starts the first load.
     */
    private void rewardedInit(){
        if(mRewardedAd == null){
            final MyActivity activity = MyActivity.getActivity();
            if(activity == null){
                return;
            }
            mRewardedAdLoader = new RewardedAdLoader(activity);
            mRewardedAdLoader.setAdLoadListener(mRewardedAdLoadListener);

            rewardedLoad();
        }
    }

    /**
     * Starts a request even while one is LOADING. From LOADED it sets LOADING, so rewardedCanShow
     * is false until the new ad arrives.
     */
    public void rewardedLoad(){
        if(mRewardedAdLoader == null){
            return;
        }

        final AdRequest adRequest = new AdRequest.Builder().build();
        final AdRequestConfiguration adRequestConfiguration = new AdRequestConfiguration.Builder(rewardedId)
                .build();
        mRewardedAdLoader.loadAd(adRequestConfiguration);
        rewardedState = AdState.LOADING;
        rewardedLastMillis = System.currentTimeMillis();
    }

    private void rewardedLoadPause(long pause){
        if(pause <= 0){
            rewardedLoad();
            return;
        }
        // Same single-pending-retry rule as the interstitial timer.
        if(rewardedTimer != null){
            rewardedTimer.cancel();
            rewardedTimer = null;
        }
        rewardedTimer = new Timer();
        rewardedTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                rewardedLoad();
            }
        }, pause);
    }

    public boolean rewardedCanShow(){
        return rewardedState == AdState.LOADED;
    }

    /**
     * Returns early while LOADING. On the UI thread a LOADED ad is shown after its type is stored;
     * otherwise a new load starts and nothing is shown.
     */
    public void rewardedShow(final int type){
        if(rewardedState == AdState.LOADING){
            return;
        }
        final MyActivity activity = MyActivity.getActivity();
        if(activity == null){
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                if(rewardedState == AdState.LOADED){
                    rewardedType = type;
                    mRewardedAd.show(activity);
                }
                else{
                    rewardedLoad();
                }
            }
        });

    }

}
