/*
 * Loads and shows one AppLovin MAX interstitial and one rewarded ad for the game activity, and can
 * route their callbacks through the MibeFen SDK, which may mark a loaded ad as blocked. The Init
 * methods create an ad object for one of three unit ids, tried in the order S3, S2, S1 as loads
 * fail. Each then either listens to the ad itself or, on a worker thread, gets a MibeFen-wrapped
 * listener and installs it before loadAd. The MAX callbacks clear the loading flags, drop finished
 * or failed ads and queue reloads, while the Show and CanShow methods read those same fields. Most
 * field changes are posted to the UI thread through MyActivity.getActivity().runOnUiThread, and
 * each entry point first makes sure the AppLovin SDK is initialised, asking MyActivity to start it
 * and returning if it is not.
 */
package com.galsatix.mahjongvillage;

import android.util.Log;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.AdStateResult;
import com.mibefen.sdk.engine.MibeFen;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;

/**
 * One object receives the load, display, hide, click, reward and revenue callbacks for both
 * formats, so every callback tells the formats apart by the unit id of the ad it gets (isRewarded
 * first, then isInterstitial).
 */
public class AppLovinHelper implements MaxAdListener, MaxRewardedAdListener, MaxAdRevenueListener
{
    /**
     * Static and public, so other classes can log under the same tag. The "_AH" suffix marks
     * MibeFen-related lines.
     */
    public static String TAG = MyActivity.TAG + "_AppLovimMj3";

    //*********************************
    String APPLOVIN_AD_INTERSTITIAL_S1 = "YOUR_INTERSTITIAL_AD_UNIT_ID_S1";
    /**
     * Interstitial unit ids. InitAppLovinInterstitial picks one by interstitialApplovinAdType, and
     * isInterstitial compares callback unit ids against all three.
     */
    String APPLOVIN_AD_INTERSTITIAL_S2 = "YOUR_INTERSTITIAL_AD_UNIT_ID_S2";
    String APPLOVIN_AD_INTERSTITIAL_S3 = "YOUR_INTERSTITIAL_AD_UNIT_ID_S3";

    //*********************************
    String APPLOVIN_AD_REWARDED_S1 = "YOUR_REWARDED_AD_UNIT_ID_S1";
    /**
     * Rewarded unit ids. They are chosen by videoApplovinAdType, and isRewarded compares callback
     * unit ids against all three.
     */
    String APPLOVIN_AD_REWARDED_S2 = "YOUR_REWARDED_AD_UNIT_ID_S2";
    String APPLOVIN_AD_REWARDED_S3 = "YOUR_REWARDED_AD_UNIT_ID_S3";

    //*********************************
    enum AD_TYPE
    {
        /**
         * The S values name the unit currently being loaded. AD_TOP is the resting state, meaning
         * no fallback attempt is in progress.
         */
        AD_S1,
        AD_S2,
        AD_S3,
        AD_TOP
    }
    /**
     * Fallback position per format. Each Init call moves it one step: AD_TOP to S3, S3 to S2, S2
     * to S1. A call made while at S1 resets it to AD_TOP without loading, and onAdLoaded also
     * resets it to AD_TOP.
     */
    AD_TYPE interstitialApplovinAdType = AD_TYPE.AD_TOP;
    AD_TYPE videoApplovinAdType = AD_TYPE.AD_TOP;

    /**
     * At most one load per format is in flight. Init, Reload, Show and CanShow all test these
     * flags.
     */
    boolean loadingApplovinInterstitial = false;
    boolean loadingApplovinRewarded = false;

    /**
     * A null value means no usable ad for that format, either because none was created yet or
     * because it was dropped after hide, display failure, load failure or before a reload.
     * CheckReloadAds, Show and CanShow treat null as needing a reload.
     */
    private MaxInterstitialAd interstitialAd = null;
    private MaxRewardedAd rewardedAd = null;

    /**
     * Set by the Show methods when showAd is posted and cleared only by the Complete methods.
     * While set, Show returns true without showing again, and the monitor methods skip wrapping.
     */
    public static boolean interstitialShowStart = false;
    public static boolean videoAdShowStart = false;

    /**
     * Set once by initMibeFen. The Init methods wrap a new ad with MibeFen only when this is true.
     */
    boolean mibeFenInitFinished = false;
    /**
     * True only after the MibeFen-wrapped listener is installed on the current ad object. The
     * canMibeFen checks ignore MibeFen results while this is false.
     */
    boolean mibeFenInterstitialMonitored = false;
    boolean mibeFenRewardedMonitored = false;

    //*********************************

    public void CheckReloadAds()
    {
        // Requests a load only for formats that have no ad object, so an ad that is loading,
        // loaded or showing is left as it is. The checks run on the UI thread, where the listener
        // callbacks also null these fields.
        MyActivity activity = MyActivity.getActivity();
        if ( activity == null )
            return;

        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Log.d(TAG, "AppLovin CheckReloadAds");

                if ( MyActivity.canUseAppLovinAds() )
                {
                    // If the SDK is not ready, this round only asks for initialisation and loads
                    // nothing, so a later call has to retry.
                    if ( !MyActivity.isAppLovinSdkInited() )
                    {
                        // не готов к загрузке, запрашиваем инициализацию
                        MyActivity.initAppLovinSdk();

                        Log.d(TAG, "AppLovin CheckReloadAds : call initAppLovinSdk()");
                        return;
                    }

                    // Видео реклама(награда)
                    if ( rewardedAd == null )
                    {
                        Log.d(TAG, "AppLovin CheckReloadAds : rewardedAd == null");
                        // Reload also checks canUseAppLovinRewarded and the loading flag before
                        // creating a new ad.
                        ReloadAppLovinRewarded();
                    }

                    // Интерстишиал
                    if ( interstitialAd == null )
                    {
                        Log.d(TAG, "AppLovin CheckReloadAds : interstitialAd == null");
                        ReloadAppLovinInterstitial();
                    }
                }
                else
                {
                    Log.d(TAG, "AppLovin CheckReloadAds : canUseAppLovinAds = NO, return");
                }
            }
        });

    }

    /**
     * Both formats start on the UI thread. Each Init returns on its own if the SDK is not ready or
     * a load is already running, so calling this twice does not double the loads.
     */
    public void InitAppLovinAds()
    {
        Log.d(TAG, "AppLovin InitAppLovinAds");

        MyActivity activity = MyActivity.getActivity();
        if ( activity == null )
            return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InitAppLovinInterstitial();
                InitAppLovinRewarded();
            }
        });
    }

    /**
     * Creates a new interstitial for the next unit in the fallback order and starts its load.
     * Callers post it to the UI thread. The previous object, if any, must already be detached by
     * the caller, because this method overwrites interstitialAd.
     */
    private void InitAppLovinInterstitial()
    {
        MyActivity activity = MyActivity.getActivity();
        if ( activity == null )
            return;

        Log.d(TAG, "AppLovin InitAppLovinInterstitial");

        if ( !MyActivity.isAppLovinSdkInited() )
        {
            // не готов к загрузке, запрашиваем инициализацию
            MyActivity.initAppLovinSdk();

            Log.d(TAG, "AppLovin InitAppLovinInterstitial : call initAppLovinSdk() and ret");
            return;
        }

        // A second call during a load would replace the object whose callbacks are still pending,
        // so it is refused here.
        if ( loadingApplovinInterstitial )
        {
            Log.d(TAG, "AppLovin InitAppLovinInterstitial : already loading !");
            return;
        }

        // Set before the unit is chosen and cleared by onAdLoaded, onAdLoadFailed or the spam stop.
        // While it is true, other init, reload and show calls for this format return early.
        loadingApplovinInterstitial = true;

        // Worked trace: the first call goes from AD_TOP to S3 and loads S3. If that fails,
        // onAdLoadFailed reloads and the next call loads S2, then S1. A fourth call finds S1,
        // resets to AD_TOP and stops, leaving interstitialAd null until CheckReloadAds, CanShow or
        // Show starts the cycle again at S3.
        if (interstitialApplovinAdType == AD_TYPE.AD_TOP)
        {
            interstitialApplovinAdType = AD_TYPE.AD_S3;
        }
        else if (interstitialApplovinAdType == AD_TYPE.AD_S3)
        {
            interstitialApplovinAdType = AD_TYPE.AD_S2;
        }
        else if (interstitialApplovinAdType == AD_TYPE.AD_S2)
        {
            interstitialApplovinAdType = AD_TYPE.AD_S1;
        }
        else if (interstitialApplovinAdType == AD_TYPE.AD_S1)
        {
            // The loading flag is cleared so the next cycle is not blocked by this attempt that
            // never started.
            interstitialApplovinAdType = AD_TYPE.AD_TOP;
            loadingApplovinInterstitial = false;
            Log.d(TAG, "AppLovin InitAppLovinInterstitial : spam stop");
            return;
        }

        //*********************************

        String adUId = APPLOVIN_AD_INTERSTITIAL_S1;
        // AD_TOP cannot reach this point because the step above always moves it to S3, so the
        // final else branch only ever serves S1.
        if (interstitialApplovinAdType == AD_TYPE.AD_S3)
        {
            Log.d(TAG+"_AH", "AppLovin InitAppLovinInterstitial : APPLOVIN_AD_INTERSTITIAL_S3");
            adUId = APPLOVIN_AD_INTERSTITIAL_S3;
        }
        else if (interstitialApplovinAdType == AD_TYPE.AD_S2)
        {
            Log.d(TAG+"_AH", "AppLovin InitAppLovinInterstitial : APPLOVIN_AD_INTERSTITIAL_S2");
            adUId = APPLOVIN_AD_INTERSTITIAL_S2;
        }
        else
        {
            // S1
            Log.d(TAG+"_AH", "AppLovin InitAppLovinInterstitial : APPLOVIN_AD_INTERSTITIAL_S1");
            adUId = APPLOVIN_AD_INTERSTITIAL_S1;
        }

        //*********************************

        interstitialAd = new MaxInterstitialAd(adUId, activity);

        // Reset for every new ad object. The flag becomes true only after the wrapped listener is
        // installed, and canMibeFenInterstitial ignores MibeFen results until then.
        mibeFenInterstitialMonitored = false;

        // Wrapping is used only when MibeFen is allowed and initMibeFen has run. Otherwise this
        // helper listens directly and the load starts at once.
        if (MyActivity.mibeFenAppLovinCanUse() && mibeFenInitFinished)
        {
            InitAppLovinInterstitialWithMibeFen();
        }
        else
        {
            Log.d(TAG+"_AH", "AppLovin InitAppLovinInterstitial : mibeFen NOT monitored interstitial");
            // стандартная инициализация
            interstitialAd.setListener(AppLovinHelper.this);
            // The listener is set before loadAd so the load result reaches this helper.
            InitAppLovinInterstitialRunLoad();
        }
    }

    /**
     * MibeFen.addInterstitial runs on a worker thread. The wrapped listener is then installed and
     * the load started on the UI thread, so loadAd never runs before the wrapping listener is in
     * place.
     */
    private void InitAppLovinInterstitialWithMibeFen()
    {
        // The outer helper is handed to MibeFen as the listener it wraps, and the anonymous
        // Runnable cannot pass itself for that.
        final AppLovinHelper _this = AppLovinHelper.this;
        // MibeFen.addInterstitial is called off the UI thread. Until the posted step below runs,
        // the new ad has no listener and no load, and loadingApplovinInterstitial stays true.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // The returned listener wraps this helper. MAX callbacks pass through MibeFen
                // first and then reach the methods below.
                final MaxAdListener MAXlistener = MibeFen.addInterstitial(
                        AdSdk.MAX,
                        interstitialAd,
                        null,
                        _this,
                        null,
                        (com.mibefen.sdk.engine.listeners.AdIncidentInfo adIncidentInfo) -> {
                            // Runs when MibeFen reports a blocked interstitial. The reasons are
                            // only logged.
                            Log.d(TAG+"_AH", "MibeFen adIncidentInfo - On Interstitial Blocked");

                            for (int c=0; c < adIncidentInfo.getBlockReasons().length; c++)
                            {
                                Log.d(TAG+"_AH", "MibeFen Block Reason:"+adIncidentInfo.getBlockReasons()[c].getReason());
                            }

                            // Reload only when MibeFen asks for a new ad. The block reasons are
                            // logged first either way.
                            if (adIncidentInfo != null && adIncidentInfo.getShouldLoadNewAd())
                            {
                                ReloadAppLovinInterstitial();
                            }
                        }
                );

                // Without an activity the wrapped listener is never installed and loadAd is not
                // called for this object.
                MyActivity activity = MyActivity.getActivity();
                if ( activity == null )
                    return;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // с перехватом mibeFen
                        interstitialAd.setListener(MAXlistener);

                        Log.d(TAG+"_AH", "AppLovin InitAppLovinInterstitial : mibeFen monitored interstitial");
                        // Marks this exact object as monitored so canMibeFenInterstitial will
                        // query MibeFen for it.
                        mibeFenInterstitialMonitored = true;

                        // Loading starts only after the wrapped listener is in place, so every
                        // load callback passes through MibeFen.
                        InitAppLovinInterstitialRunLoad();
                    }
                });
            }
        }).start();
    }

    /**
     * Shared last step of both the wrapped and the direct path. The revenue listener is always
     * this helper directly, never the MibeFen wrapper, and it is set before loadAd.
     */
    private void InitAppLovinInterstitialRunLoad()
    {
        interstitialAd.setRevenueListener(this);

        Log.d(TAG, "AppLovin InitAppLovinInterstitial : run loadAd");
        interstitialAd.loadAd();
    }


    /**
     * Rewarded counterpart of InitAppLovinInterstitial, with the same fallback order, loading
     * guard and choice between the MibeFen and direct listener. Callers post it to the UI thread.
     */
    private void InitAppLovinRewarded()
    {
        MyActivity activity = MyActivity.getActivity();
        if ( activity == null )
            return;

        Log.d(TAG, "AppLovin InitAppLovinRewarded");

        if ( !MyActivity.isAppLovinSdkInited() )
        {
            // не готов к загрузке, запрашиваем инициализацию
            MyActivity.initAppLovinSdk();

            Log.d(TAG, "AppLovin InitAppLovinRewarded : call initAppLovinSdk() and ret");
            return;
        }

        if ( loadingApplovinRewarded )
        {
            Log.d(TAG, "AppLovin InitAppLovinRewarded : already loading !");
            return;
        }

        // Set before the load starts and cleared by onAdLoaded, onAdLoadFailed or the spam stop.
        // While it is true, reload and show for rewarded return early.
        loadingApplovinRewarded = true;

        // Same trace as for the interstitial: S3, then S2, then S1 after each failed load. A call
        // made while at S1 resets to AD_TOP and loads nothing.
        if (videoApplovinAdType == AD_TYPE.AD_TOP)
        {
            videoApplovinAdType = AD_TYPE.AD_S3;
        }
        else if (videoApplovinAdType == AD_TYPE.AD_S3)
        {
            videoApplovinAdType = AD_TYPE.AD_S2;
        }
        else if (videoApplovinAdType == AD_TYPE.AD_S2)
        {
            videoApplovinAdType = AD_TYPE.AD_S1;
        }
        else if (videoApplovinAdType == AD_TYPE.AD_S1)
        {
            // The loading flag is cleared so a later CheckReloadAds can start again at S3.
            videoApplovinAdType = AD_TYPE.AD_TOP;
            loadingApplovinRewarded = false;
            Log.d(TAG, "AppLovin InitAppLovinRewarded : spam stop");
            return;
        }

        //*********************************

        String adUId = APPLOVIN_AD_REWARDED_S1;
        if (videoApplovinAdType == AD_TYPE.AD_S3)
        {
            Log.d(TAG+"_AH", "AppLovin InitAppLovinRewarded : APPLOVIN_AD_REWARDED_S3");
            adUId = APPLOVIN_AD_REWARDED_S3;
        }
        else if (videoApplovinAdType == AD_TYPE.AD_S2)
        {
            Log.d(TAG+"_AH", "AppLovin InitAppLovinRewarded : APPLOVIN_AD_REWARDED_S2");
            adUId = APPLOVIN_AD_REWARDED_S2;
        }
        else
        {
            // S1
            Log.d(TAG+"_AH", "AppLovin InitAppLovinRewarded : APPLOVIN_AD_REWARDED_S1");
            adUId = APPLOVIN_AD_REWARDED_S1;
        }

        //*********************************

        rewardedAd = MaxRewardedAd.getInstance(adUId, activity );

        // Reset for every new ad object. The flag becomes true only after the wrapped listener is
        // installed, and canMibeFenRewarded reads MibeFen results only after that.
        mibeFenRewardedMonitored = false;

        // Only ads created after initMibeFen are wrapped here. Older ones are handled by
        // addRewardedMonitor.
        if (MyActivity.mibeFenAppLovinCanUse() && mibeFenInitFinished)
        {
            InitAppLovinRewardedWithMibeFen();
        }
        else
        {
            Log.d(TAG+"_AH", "AppLovin InitAppLovinRewarded : mibeFen NOT monitored rewarded");
            // стандартная инициализация
            rewardedAd.setListener(AppLovinHelper.this);
            InitAppLovinRewardedRunLoad();
        }
    }

    /**
     * The wrapper is built on a worker thread. Listener installation and loadAd are then posted
     * back to the UI thread in that order.
     */
    private void InitAppLovinRewardedWithMibeFen()
    {
        final AppLovinHelper _this = AppLovinHelper.this;
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // The returned listener forwards MAX rewarded callbacks to this helper after
                // MibeFen sees them.
                final MaxRewardedAdListener MAXlistener = MibeFen.addRewardedAd(
                        AdSdk.MAX,
                        rewardedAd,
                        null,
                        _this,
                        null,
                        (com.mibefen.sdk.engine.listeners.AdIncidentInfo adIncidentInfo) -> {
                            Log.d(TAG+"_AH", "MibeFen adIncidentInfo - On Rewarded Blocked");

                            for (int c=0; c < adIncidentInfo.getBlockReasons().length; c++)
                            {
                                Log.d(TAG+"_AH", "MibeFen Block Reason:"+adIncidentInfo.getBlockReasons()[c].getReason());
                            }

                            // A reload is queued only when MibeFen asks for a new ad. Reload
                            // itself skips if a load is already running.
                            if (adIncidentInfo != null && adIncidentInfo.getShouldLoadNewAd())
                            {
                                ReloadAppLovinRewarded();
                            }
                        }
                );

                // Without an activity the wrapped listener is never installed and the load is
                // never started for this object.
                MyActivity activity = MyActivity.getActivity();
                if ( activity == null )
                    return;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // с перехватом mibeFen
                        rewardedAd.setListener(MAXlistener);

                        Log.d(TAG+"_AH", "AppLovin InitAppLovinRewarded : mibeFen monitored rewarded");
                        // canMibeFenRewarded will consult MibeFen only for the object marked here.
                        mibeFenRewardedMonitored = true;

                        // loadAd runs after setListener, so MibeFen sees the load callbacks.
                        InitAppLovinRewardedRunLoad();
                    }
                });
            }
        }).start();
    }

    /**
     * Revenue callbacks come straight to this helper. Both rewarded paths end here.
     */
    private void InitAppLovinRewardedRunLoad()
    {
        rewardedAd.setRevenueListener(this);

        Log.d(TAG, "AppLovin InitAppLovinRewarded : run loadAd");
        rewardedAd.loadAd();
    }


    /**
     * The permission check runs on the calling thread. The rest runs on the UI thread: skip if a
     * load is in flight, otherwise detach and drop the old object and create a new one. Callbacks
     * that want a fresh ad after a failure must clear the loading flag first, or this returns
     * early.
     */
    private void ReloadAppLovinInterstitial()
    {
        Log.d(TAG, "AppLovin ReloadAppLovinInterstitial");
        if ( !MyActivity.canUseAppLovinInterstitial() )
        {
            Log.d(TAG, "AppLovin ReloadAppLovinInterstitial : canUseAppLovinInterstitial = NO");
            return;
        }

        MyActivity activity = MyActivity.getActivity();
        if ( activity == null )
            return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if ( loadingApplovinInterstitial )
                {
                    Log.d(TAG, "AppLovin ReloadAppLovinInterstitial : already loading...");
                    return;
                }

                // Detaching both listeners means late callbacks from the discarded object no
                // longer reach this helper.
                if ( interstitialAd != null ) {
                    interstitialAd.setRevenueListener(null);
                    interstitialAd.setListener(null);
                    interstitialAd = null;
                }

                Log.d(TAG, "AppLovin ReloadAppLovinInterstitial : call InitAppLovinInterstitial()");
                InitAppLovinInterstitial();
            }
        });
    }

    /**
     * Rewarded counterpart of ReloadAppLovinInterstitial, gated by canUseAppLovinRewarded and
     * loadingApplovinRewarded.
     */
    private void ReloadAppLovinRewarded()
    {
        Log.d(TAG, "AppLovin ReloadAppLovinRewarded");
        if ( !MyActivity.canUseAppLovinRewarded() )
        {
            Log.d(TAG, "AppLovin ReloadAppLovinRewarded : canUseAppLovinRewarded = NO");
            return;
        }

        MyActivity activity = MyActivity.getActivity();
        if ( activity == null )
            return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if ( loadingApplovinRewarded )
                {
                    Log.d(TAG, "AppLovin ReloadAppLovinRewarded : already loading...");
                    return;
                }

                // The old ad is detached before InitAppLovinRewarded assigns a new one.
                if ( rewardedAd != null )
                {
                    rewardedAd.setRevenueListener(null);
                    rewardedAd.setListener(null);
                    rewardedAd = null;
                }

                Log.d(TAG, "AppLovin ReloadAppLovinRewarded : call InitAppLovinRewarded()");
                InitAppLovinRewarded();
            }
        });
    }

    //*********************************

    public boolean ShowAppLovinInterstitial()
    {
        // Returns true when a show was posted or one is already running, and false otherwise.
        // Checks run in order: SDK ready, already showing, activity present, ad exists, not
        // loading, MibeFen allows, ad ready. Only the missing-ad case starts a reload here.
        Log.d(TAG, "AppLovin ShowAppLovinInterstitial : start func");

        if ( !MyActivity.isAppLovinSdkInited() )
        {
            // не готов к загрузке, запрашиваем инициализацию
            MyActivity.initAppLovinSdk();

            Log.d(TAG, "AppLovin ShowAppLovinInterstitial : call initAppLovinSdk(), return");
            return false;
        }

        //*********************************
        if ( interstitialShowStart )
        {
            // реклама уже показывается
            Log.d(TAG, "AppLovin ShowAppLovinInterstitial : already show !");
            // A show already in progress counts as success, so the caller does not fall back to
            // another path.
            return true;
        }

        //*********************************
        MyActivity activity = MyActivity.getActivity();
        if ( activity == null )
            return false;

        //*********************************
        if ( interstitialAd == null )
        {
            Log.d(TAG, "AppLovin ShowAppLovinInterstitial : interstitialAd == null, can't show, return");

            // With no ad object, a reload is queued so a later call can succeed.
            ReloadAppLovinInterstitial();
            CompleteShowInterstitial();
            return false;
        }

        //*********************************
        if ( loadingApplovinInterstitial )
        {
            Log.d(TAG, "AppLovin ShowAppLovinInterstitial : loadingApplovinInterstitial = YES, can't show, return");

            CompleteShowInterstitial();
            return false;
        }

        //*********************************
        if ( !canMibeFenInterstitial() )
        {
            // When MibeFen blocks, the ad is kept as it is. A reload can come from MibeFen's
            // incident callback when it asks for a new ad.
            Log.d(TAG+"_AH", "AppLovin ShowAppLovinInterstitial : mibeFen block interstitial, return");

            CompleteShowInterstitial();
            return false;
        }

        //*********************************
        Log.d(TAG+"_AH", "AppLovin ShowAppLovinInterstitial : mibeFen pass, continue...");

        //*********************************
        if ( !interstitialAd.isReady() )
        {
            // A loaded but not ready ad is kept, and no reload is started from here.
            Log.d(TAG, "AppLovin ShowAppLovinInterstitial : isReady = NO, can't show, return");

            CompleteShowInterstitial();
            return false;
        }

        //*********************************
        Log.d(TAG, "AppLovin ShowAppLovinInterstitial : run show...");
        // The flag is set on the calling thread before showAd is posted, so a second call made
        // before the UI thread runs it returns true instead of showing twice. It is cleared by
        // CompleteShowInterstitial from onAdHidden or onAdDisplayFailed.
        interstitialShowStart = true;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                interstitialAd.showAd(activity);
            }
        });

        return true;
    }


    public boolean ShowAppLovinRewarded()
    {
        // Same check order and return meaning as ShowAppLovinInterstitial, but for the rewarded
        // ad.
        Log.d(TAG, "AppLovin ShowAppLovinRewarded : start func");

        if ( !MyActivity.isAppLovinSdkInited() )
        {
            // не готов к загрузке/показу, запрашиваем инициализацию
            MyActivity.initAppLovinSdk();

            Log.d(TAG, "AppLovin ShowAppLovinRewarded : call initAppLovinSdk(), return");
            return false;
        }

        //*********************************
        if (videoAdShowStart)
        {
            // реклама уже показывается
            Log.d(TAG, "AppLovin ShowAppLovinRewarded : already show !");
            return true;
        }

        //*********************************
        MyActivity activity = MyActivity.getActivity();
        if ( activity == null )
            return false;

        //*********************************
        if ( rewardedAd == null )
        {
            Log.d(TAG, "AppLovin ShowAppLovinRewarded : interstitialAd == null, can't show, return");

            // Missing rewarded ad: a reload is queued and the show is reported as not done.
            ReloadAppLovinRewarded();
            CompleteShowVideoAd(false);
            return false;
        }

        //*********************************
        if ( loadingApplovinRewarded )
        {
            Log.d(TAG, "AppLovin ShowAppLovinRewarded : loadingApplovinInterstitial = YES, can't show, return");

            CompleteShowVideoAd(false);
            return false;
        }

        //*********************************
        if ( !canMibeFenRewarded() )
        {
            Log.d(TAG+"_AH", "AppLovin ShowAppLovinRewarded : mibeFen block rewarded, return");

            // When MibeFen blocks, the first call passes a verified reward to the native side
            // through cppRewardedVideoVerified(true). The second call runs the show-end path,
            // which reloads only if videoAdShowStart was set.
            CompleteShowVideoAd(true);
            CompleteShowVideoAd(false);
            return false;
        }

        //*********************************
        Log.d(TAG+"_AH", "AppLovin ShowAppLovinRewarded : mibeFen pass, continue...");

        //*********************************
        if ( !rewardedAd.isReady() )
        {
            Log.d(TAG, "AppLovin ShowAppLovinRewarded : isReady = NO, can't show, return");

            CompleteShowVideoAd(false);
            return false;
        }

        //*********************************
        Log.d(TAG, "AppLovin ShowAppLovinRewarded : run show...");
        // Cleared by CompleteShowVideoAd(false) from onAdHidden or onAdDisplayFailed.
        // onUserRewarded does not clear it.
        videoAdShowStart = true;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rewardedAd.showAd(activity);
            }
        });

        return true;
    }

    //*********************************

    private void CompleteShowInterstitial()
    {
        // Only the first call after a show does anything, because the flag is cleared at once. For
        // example, if both onAdDisplayFailed and onAdHidden arrive, only one reload is queued.
        Log.d(TAG, "AppLovin CompleteShowInterstitial : [ 0 ]");

        if ( interstitialShowStart )
        {
            Log.d(TAG, "AppLovin CompleteShowInterstitial : [ 1 ]");
            // защита от вызова блоков несколько раз
            interstitialShowStart = false;

            ReloadAppLovinInterstitial();
        }
    }

    /**
     * A call with true only forwards the reward and leaves the show state untouched. A call with
     * false ends the show once and queues a reload. A show that earns a reward therefore gets a
     * true call from onUserRewarded and a false call from onAdHidden.
     */
    private void CompleteShowVideoAd(boolean rewarded)
    {
        Log.d(TAG, "AppLovin CompleteShowVideoAd : [ 0 ]");

        if (rewarded)
        {
            Log.d(TAG, "AppLovin CompleteShowVideoAd : reward");

            MyActivity.cppRewardedVideoVerified(true);
        }

        if ( !rewarded && videoAdShowStart )
        {
            Log.d(TAG, "AppLovin CompleteShowVideoAd : [ 1 ]");
            // защита от вызова блоков несколько раз
            videoAdShowStart = false;

            ReloadAppLovinRewarded();
        }
    }

    //*********************************
    // true - готов к показу рекламы

    public boolean CanShowInterstitial()
    {
        // True only when interstitials are allowed, an ad object exists, it is ready and no load
        // is running. MibeFen and the show flag are not consulted here, so Show can still refuse.
        if ( MyActivity.canUseAppLovinInterstitial() )
        {
            if ( interstitialAd == null )
            {
                Log.d(TAG, "AppLovin CanShowInterstitial FALSE : interstitialAd == null");
                // Перезагрузим и вернем признак невозможности показать
                CheckReloadAds();
                // CheckReloadAds reloads whichever formats are missing, not just the interstitial.
                return false;
            }

            if ( !interstitialAd.isReady() || loadingApplovinInterstitial )
            {
                Log.d(TAG, "AppLovin CanShowInterstitial FALSE : interstitialAd not ready");
                return false;
            }

            Log.d(TAG, "AppLovin CanShowInterstitial TRUE : ready to show");
            return true;
        }

        Log.d(TAG, "AppLovin CanShowInterstitial FALSE : canUseAppLovinInterstitial() = NO");
        return false;
    }

    public boolean CanShowRewarded()
    {
        // Rewarded counterpart of CanShowInterstitial, with the same conditions and the same
        // reload on a missing ad.
        if ( MyActivity.canUseAppLovinRewarded() )
        {
            if ( rewardedAd == null )
            {
                Log.d(TAG, "AppLovin CanShowRewarded FALSE : rewardedAd == null");
                // Перезагрузим и вернем признак невозможности показать
                CheckReloadAds();
                return false;
            }

            if ( !rewardedAd.isReady() || loadingApplovinRewarded )
            {
                Log.d(TAG, "AppLovin CanShowRewarded FALSE : rewardedAd not ready");
                return false;
            }

            Log.d(TAG, "AppLovin CanShowRewarded TRUE : ready to show");
            return true;
        }

        Log.d(TAG, "AppLovin CanShowRewarded FALSE : canUseAppLovinRewarded() = NO");
        return false;
    }

    /**
     * A null id is neither format. String.matches treats each stored id as a regular expression
     * that must match the whole incoming id. The callbacks test this before isInterstitial, so an
     * id matching both is handled as rewarded.
     */
    private boolean isRewarded(String adUId)
    {
        if ( adUId == null )
            return false;

        return adUId.matches(APPLOVIN_AD_REWARDED_S1) ||
                adUId.matches(APPLOVIN_AD_REWARDED_S2) ||
                adUId.matches(APPLOVIN_AD_REWARDED_S3);
    }

    /**
     * Null gives false. Matching works as in isRewarded, but against the three interstitial ids.
     */
    private boolean isInterstitial(String adUId)
    {
        if ( adUId == null )
            return false;

        return adUId.matches(APPLOVIN_AD_INTERSTITIAL_S1) ||
                adUId.matches(APPLOVIN_AD_INTERSTITIAL_S2) ||
                adUId.matches(APPLOVIN_AD_INTERSTITIAL_S3);
    }

    //*********************************

    public void initMibeFen()
    {
        // The monitors are attached once per helper. Ads created later are wrapped in
        // InitAppLovin* because mibeFenInitFinished is true by then.
        if (MyActivity.mibeFenActive)
        {
            // Any later call returns here, so the monitors are attached at most once per helper.
            if (mibeFenInitFinished)
            {
                return;
            }

            Log.d(TAG + "_AH", "AppLovin initMibeFen()");
            // These wrap ad objects created before MibeFen was ready. Both start worker threads
            // and return at once, so mibeFenInitFinished is set before the wrapping finishes.
            addInterstitialMonitor();
            addRewardedMonitor();
            mibeFenInitFinished = true;
            Log.d(TAG + "_AH", "AppLovin initMibeFen() done");
        }
    }

    /**
     * Wraps the current interstitial with MibeFen if one exists and is not being shown. The
     * conditions are tested again on the worker thread and on the UI thread, because a reload or a
     * show can change them in between.
     */
    public void addInterstitialMonitor()
    {
        if ( interstitialAd != null && !interstitialShowStart )
        {
            final AppLovinHelper _this = AppLovinHelper.this;
            new Thread( new Runnable()
            {
                @Override
                public void run()
                {
                    if ( interstitialAd != null && !interstitialShowStart )
                    {
                        // Capture the current object so the UI-thread step can tell whether it was
                        // swapped while MibeFen was wrapping it.
                        final MaxInterstitialAd _interstitialAd = interstitialAd;

                        // The object captured above is wrapped, even if interstitialAd is
                        // reassigned while this call runs.
                        final MaxAdListener MAXlistener = MibeFen.addInterstitial(
                                com.mibefen.sdk.engine.AdSdk.MAX,
                                _interstitialAd,
                                null,
                                _this,
                                null,
                                (com.mibefen.sdk.engine.listeners.AdIncidentInfo adIncidentInfo) -> {
                                    Log.d(TAG+"_AH", "MibeFen adIncidentInfo - On Interstitial Blocked");

                                    for (int c=0; c < adIncidentInfo.getBlockReasons().length; c++)
                                    {
                                        Log.d(TAG+"_AH", "MibeFen Block Reason:"+adIncidentInfo.getBlockReasons()[c].getReason());
                                    }

                                    if (adIncidentInfo != null && adIncidentInfo.getShouldLoadNewAd())
                                    {
                                        ReloadAppLovinInterstitial();
                                    }
                                }
                        );

                        MyActivity activity = MyActivity.getActivity();
                        if ( activity == null )
                            return;

                        activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The ad may have been dropped or started showing while the worker
                                // thread ran. In that case the wrapper is discarded.
                                if ( interstitialAd != null && !interstitialShowStart )
                                {
                                    // If a reload replaced the object, this wrapper belongs to a
                                    // discarded ad. The new object is wrapped by
                                    // InitAppLovinInterstitial instead, because
                                    // mibeFenInitFinished is already true.
                                    if ( interstitialAd == _interstitialAd )
                                    {
                                        // с перехватом mibeFen
                                        interstitialAd.setListener(null); // сброс текущих слушателей
                                        // This replaces the helper as the direct listener. The ad
                                        // may already be loading or loaded, and only callbacks
                                        // arriving after this point pass through MibeFen.
                                        interstitialAd.setListener(MAXlistener);

                                        Log.d(TAG+"_AH", "AppLovin initMibeFen() mibeFenInterstitialMonitored");
                                        // From here on, canMibeFenInterstitial queries MibeFen for
                                        // this object.
                                        mibeFenInterstitialMonitored = true;
                                    }
                                }
                            }
                        });
                    }
                }
            }).start();
        }
    }

    /**
     * Rewarded counterpart of addInterstitialMonitor, with the same checks on three threads and
     * the same identity test.
     */
    public void addRewardedMonitor()
    {
        if ( rewardedAd != null && !videoAdShowStart )
        {
            final AppLovinHelper _this = AppLovinHelper.this;
            new Thread( new Runnable()
            {
                @Override
                public void run()
                {
                    if ( rewardedAd != null && !videoAdShowStart )
                    {
                        // The captured object lets the UI-thread step detect whether a reload
                        // replaced rewardedAd.
                        final MaxRewardedAd _rewardedAd = rewardedAd;

                        final MaxRewardedAdListener MAXlistener = MibeFen.addRewardedAd(
                                com.mibefen.sdk.engine.AdSdk.MAX,
                                _rewardedAd,
                                null,
                                _this,
                                null,
                                (com.mibefen.sdk.engine.listeners.AdIncidentInfo adIncidentInfo) -> {
                                    Log.d(TAG+"_AH", "MibeFen adIncidentInfo - On Rewarded Blocked");

                                    for (int c=0; c < adIncidentInfo.getBlockReasons().length; c++)
                                    {
                                        Log.d(TAG+"_AH", "MibeFen Block Reason:"+adIncidentInfo.getBlockReasons()[c].getReason());
                                    }

                                    if (adIncidentInfo != null && adIncidentInfo.getShouldLoadNewAd())
                                    {
                                        ReloadAppLovinRewarded();
                                    }
                                }
                        );

                        MyActivity activity = MyActivity.getActivity();
                        if ( activity == null )
                            return;

                        activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if ( rewardedAd != null && !videoAdShowStart )
                                {
                                    // A replaced object is not wrapped here. The newer one gets
                                    // its wrapper from InitAppLovinRewarded.
                                    if ( rewardedAd == _rewardedAd )
                                    {
                                        // с перехватом mibeFen
                                        rewardedAd.setListener(null); // сброс текущих слушателей
                                        rewardedAd.setListener(MAXlistener);

                                        Log.d(TAG+"_AH", "AppLovin initMibeFen() mibeFenRewardedMonitored");
                                        // canMibeFenRewarded will now ask MibeFen about this
                                        // object.
                                        mibeFenRewardedMonitored = true;
                                    }
                                }
                            }
                        });
                    }
                }
            }).start();
        }
    }

    //*********************************

    private boolean canMibeFenInterstitial()
    {
        if ( MyActivity.mibeFenAppLovinCanUse() )
        {
            // MibeFen is asked only for a loaded, idle, monitored ad. In every other case,
            // including MibeFen being unavailable, this returns true and leaves the decision to
            // the later checks.
            if ( interstitialAd != null && !loadingApplovinInterstitial && !interstitialShowStart && mibeFenInterstitialMonitored )
            {
                // Only BLOCKED denies the show. Every other state reported by MibeFen allows it.
                if ( MibeFen.getInterstitialResult(interstitialAd).getAdStateResult() == AdStateResult.BLOCKED )
                {
                    Log.d(TAG+"_AH", "AppLovin canMibeFenInterstitial : BLOCKED");
                    return false;
                }
                else
                {
                    Log.d(TAG+"_AH", "AppLovin canMibeFenInterstitial : can show!");
                    return true;
                }
            }
        }

        // Reached when MibeFen is not usable or the ad is missing, loading, showing or
        // unmonitored. The later null, loading and ready checks in Show still apply.
        Log.d(TAG+"_AH", "AppLovin canMibeFenInterstitial : default (true)");
        return true;
    }

    private boolean canMibeFenRewarded()
    {
        if ( MyActivity.mibeFenAppLovinCanUse() )
        {
            // Same rules as the interstitial check: MibeFen is asked only for a loaded, idle,
            // monitored ad, and the default is true.
            if ( rewardedAd != null && !loadingApplovinRewarded && !videoAdShowStart && mibeFenRewardedMonitored )
            {
                // Only a BLOCKED state from MibeFen stops the rewarded show.
                if ( MibeFen.getRewardedResult(rewardedAd).getAdStateResult() == AdStateResult.BLOCKED )
                {
                    Log.d(TAG+"_AH", "AppLovin canMibeFenRewarded : BLOCKED");
                    return false;
                }
                else
                {
                    Log.d(TAG+"_AH", "AppLovin canMibeFenRewarded : can show!");
                    return true;
                }
            }
        }

        Log.d(TAG+"_AH", "AppLovin canMibeFenRewarded : default (true)");
        return true;
    }

    //***************************************************
    // Interstitial & Rewarded Listener

    @Override
    public void onAdLoaded(final MaxAd maxAd)
    {
        // Callbacks may arrive off the UI thread, so the field updates are posted there, as in
        // every listener below except onAdRevenuePaid.
        MyActivity activity = MyActivity.getActivity();
        if ( activity == null )
            return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String adUId = maxAd.getAdUnitId();
                if (isRewarded(adUId))
                {
                    Log.d(TAG, "AppLovin onAdLoaded rewarded");

                    // Clearing the flag makes the ad showable. Resetting to AD_TOP makes the next
                    // load after this one start again at S3.
                    loadingApplovinRewarded = false;
                    videoApplovinAdType = AD_TYPE.AD_TOP; // сбросим
                }
                else if (isInterstitial(adUId))
                {
                    Log.d(TAG, "AppLovin onAdLoaded interstitial");

                    loadingApplovinInterstitial = false;
                    interstitialApplovinAdType = AD_TYPE.AD_TOP; // сбросим
                }
                else
                {
                    Log.d(TAG, "AppLovin onAdLoaded ???");
                }
            }
        });
    }

    @Override
    public void onAdLoadFailed(final String adUId, final MaxError maxError)
    {
        // The failed object is dropped and the loading flag cleared before Reload, which would
        // otherwise return early. The reload advances the fallback, so a failed S3 load leads to
        // an S2 load.
        MyActivity activity = MyActivity.getActivity();
        if ( activity == null )
            return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isRewarded(adUId))
                {
                    Log.d(TAG, "AppLovin onAdLoadFailed rewarded");

                    rewardedAd.setRevenueListener(null);
                    rewardedAd.setListener(null);
                    rewardedAd = null;

                    // The flag must be false before ReloadAppLovinRewarded runs its UI-thread
                    // check.
                    loadingApplovinRewarded = false;
                    ReloadAppLovinRewarded();
                }
                else if (isInterstitial(adUId))
                {
                    Log.d(TAG, "AppLovin onAdLoadFailed interstitial");

                    interstitialAd.setRevenueListener(null);
                    interstitialAd.setListener(null);
                    interstitialAd = null;

                    // Cleared here so the queued reload can move on to the next unit.
                    loadingApplovinInterstitial = false;
                    ReloadAppLovinInterstitial();
                }
                else
                {
                    Log.d(TAG, "AppLovin onAdLoadFailed ???");
                }
            }
        });
    }

    @Override
    public void onAdDisplayed(final MaxAd maxAd)
    {
        // Only logs. The show flag was already set by the Show method.
        MyActivity activity = MyActivity.getActivity();
        if ( activity == null )
            return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                String adUId = maxAd.getAdUnitId();
                if (isRewarded(adUId))
                {
                    Log.d(TAG, "AppLovin onAdDisplayed rewarded");
                }
                else if (isInterstitial(adUId))
                {
                    Log.d(TAG, "AppLovin onAdDisplayed interstitial");
                }
                else
                {
                    Log.d(TAG, "AppLovin onAdDisplayed ???");
                }
            }
        });
    }

    @Override
    public void onAdDisplayFailed(final MaxAd maxAd, final MaxError maxError)
    {
        // The ad that failed to show is discarded, and the Complete method ends the show and
        // queues a fresh load.
        MyActivity activity = MyActivity.getActivity();
        if ( activity == null )
            return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String adUId = maxAd.getAdUnitId();
                if (isRewarded(adUId))
                {
                    Log.d(TAG, "AppLovin onAdDisplayFailed rewarded");

                    rewardedAd.setRevenueListener(null);
                    rewardedAd.setListener(null);
                    rewardedAd = null;

                    // The false argument ends the show without a reward.
                    CompleteShowVideoAd(false);
                }
                else if (isInterstitial(adUId))
                {
                    Log.d(TAG, "AppLovin onAdDisplayFailed interstitial");

                    interstitialAd.setRevenueListener(null);
                    interstitialAd.setListener(null);
                    interstitialAd = null;

                    CompleteShowInterstitial();
                }
                else
                {
                    Log.d(TAG, "AppLovin onAdDisplayFailed ???");
                }
            }
        });
    }

    @Override
    public void onAdHidden(final MaxAd maxAd)
    {
        // The shown object is discarded, and the Complete method clears the show flag and loads a
        // replacement.
        MyActivity activity = MyActivity.getActivity();
        if ( activity == null )
            return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String adUId = maxAd.getAdUnitId();
                if (isRewarded(adUId))
                {
                    Log.d(TAG, "AppLovin onAdHidden rewarded");

                    rewardedAd.setRevenueListener(null);
                    rewardedAd.setListener(null);
                    rewardedAd = null;

                    // This false call ends the show. A reward, if any, was already forwarded by
                    // onUserRewarded.
                    CompleteShowVideoAd(false);
                }
                else if (isInterstitial(adUId))
                {
                    Log.d(TAG, "AppLovin onAdHidden interstitial");

                    interstitialAd.setRevenueListener(null);
                    interstitialAd.setListener(null);
                    interstitialAd = null;

                    CompleteShowInterstitial();
                }
                else
                {
                    Log.d(TAG, "AppLovin onAdHidden ???");
                }
            }
        });
    }

    @Override
    public void onAdClicked(final MaxAd maxAd)
    {
        // Clicks are only logged and change no state.
        MyActivity activity = MyActivity.getActivity();
        if ( activity == null )
            return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String adUId = maxAd.getAdUnitId();
                if (isRewarded(adUId))
                {
                    Log.d(TAG, "AppLovin onAdClicked rewarded");
                }
                else if (isInterstitial(adUId))
                {
                    Log.d(TAG, "AppLovin onAdClicked interstitial");
                }
                else
                {
                    Log.d(TAG, "AppLovin onAdClicked ???");
                }
            }
        });
    }

    //***************************************************
    // Revenue listener

    @Override
    public void onAdRevenuePaid(final MaxAd ad) {

        // Unlike the other callbacks, this runs on the caller's thread and only reads values. The
        // activity is needed as the context for looking up the SDK configuration.
        MyActivity activity = MyActivity.getActivity();
        if ( activity == null )
            return;

        double revenue = ad.getRevenue();

        // Miscellaneous data
        String countryCode = AppLovinSdk.getInstance(activity).getConfiguration().getCountryCode(); // "US" for the United States, etc - Note: Do not confuse this with currency code which is "USD"!
        String networkName = ad.getNetworkName(); // Display name of the network that showed the ad (e.g. "AdColony")
        String adUnitId = ad.getAdUnitId(); // The MAX Ad Unit ID
        MaxAdFormat format = ad.getFormat(); // The ad format of the ad (e.g. BANNER, MREC, INTERSTITIAL, REWARDED)
        String placement = ad.getPlacement(); // The placement this ad's postbacks are tied to
        String networkPlacement = ad.getNetworkPlacement(); // The placement set from the network that showed this ad
        String revenuePrecision = ad.getRevenuePrecision(); // The precision of revenue of this ad.

        // Ad Revenue
        String adType = "??? (unk)";
        // The type label is chosen by unit id: "video" for rewarded, "interstitial" for
        // interstitial, otherwise the unknown label. It is passed with the ad to
        // MyActivity.logPaidEventAppLovin.
        if (isRewarded(adUnitId))
        {
            adType = "video";
        }
        else if (isInterstitial(adUnitId))
        {
            adType = "interstitial";
        }

        Log.d(TAG, "AppLovin onAdRevenuePaid : adType "+adType);
        Log.d(TAG, "AppLovin onAdRevenuePaid : revenue "+revenue);
        Log.d(TAG, "AppLovin onAdRevenuePaid : countryCode "+countryCode);
        Log.d(TAG, "AppLovin onAdRevenuePaid : networkName "+networkName);
        Log.d(TAG, "AppLovin onAdRevenuePaid : adUnitId "+adUnitId);
        Log.d(TAG, "AppLovin onAdRevenuePaid : adFormat "+format.toString());
        Log.d(TAG, "AppLovin onAdRevenuePaid : placement "+placement);
        Log.d(TAG, "AppLovin onAdRevenuePaid : networkPlacement "+networkPlacement);
        Log.d(TAG, "AppLovin onAdRevenuePaid : revenuePrecision "+revenuePrecision);

        // Forwards the type label and the ad itself, so the receiver can read any other field it
        // needs.
        MyActivity.logPaidEventAppLovin(adType, ad);
    }

    //***************************************************
    // Rewared Listener

    @Override
    public void onUserRewarded(final MaxAd maxAd, final MaxReward maxReward)
    {
        // Only rewarded unit ids count as rewards. The reward is forwarded through
        // CompleteShowVideoAd(true), which leaves the show flag set until onAdHidden or
        // onAdDisplayFailed.
        MyActivity activity = MyActivity.getActivity();
        if ( activity == null )
            return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String adUId = maxAd.getAdUnitId();
                if (isRewarded(adUId))
                {
                    Log.d(TAG, "AppLovin onUserRewarded rewarded");
                    CompleteShowVideoAd(true);
                }
                else
                {
                    Log.d(TAG, "AppLovin onUserRewarded ???");
                }
            }
        });
    }
}
