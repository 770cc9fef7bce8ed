/*
 * Wraps an OpenWrap interstitial so that its lifecycle reaches both the SDK's own listener and the
 * app's listener. PobListener receives every callback and forwards it to the external listener
 * taken from the mediation params. It also adds SDK work: a received ad is either processed on the
 * coroutine scope or, when AdValidator rejects it, handed to a GAM load handler through an
 * AdLoadWrapper delegate. The adOpened flag ties open, close and block handling together, and
 * release clears it at the start of each onAdReceived.
 */
package p.haeg.w

import com.mibefen.sdk.engine.AdBlockReason
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.mibefen.sdk.engine.mediators.gam.interstitial.AHGamInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.pubmatic.sdk.common.POBError
import com.pubmatic.sdk.openwrap.core.POBAdEventListener
import com.pubmatic.sdk.openwrap.interstitial.POBInterstitial
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch

internal class PobInterstitialAdapter(private val mediationParams: MediationParams) :
    BaseInterstitialAdapter<POBInterstitial>(mediationParams) {
    inner class PobListener : POBInterstitial.POBInterstitialListener() {
        override fun onAdClicked(ad: POBInterstitial) {
            adListener?.onAdClicked()
            externalListener?.onAdClicked(ad)
        }

        override fun onAdClosed(ad: POBInterstitial) {
            // Closes are reported only after onAdOpened has set adOpened. The closed handler runs
            // only when onAdReceived created no delegate.
            if (adOpened.get()) {
                adListener?.let {
                    it.onAdClosed()
                    it.onStop()
                }
                externalListener?.onAdClosed(ad)
                if (adDelegate == null) {
                    callClosedHandler()
                }
            }
        }

        override fun onAdExpired(ad: POBInterstitial) {
            externalListener?.onAdExpired(ad)
        }

        override fun onAdFailedToLoad(interstitial: POBInterstitial, error: POBError) {
            externalListener?.onAdFailedToLoad(interstitial, error)
        }

        override fun onAdFailedToShow(interstitial: POBInterstitial, error: POBError) {
            externalListener?.onAdFailedToShow(interstitial, error)
            callFailedHandler()
        }

        override fun onAdImpression(interstitial: POBInterstitial) {
            externalListener?.onAdImpression(interstitial)
        }

        override fun onAdOpened(ad: POBInterstitial) {
            adOpened.set(true)
            adCallback?.onOpened()
            adListener?.onAdOpened(ad)
            externalListener?.onAdOpened(ad)
            if (adDelegate == null) {
                callOpenedHandler()
            }
        }

        override fun onAdReceived(ad: POBInterstitial) {
            // Clears adOpened and drops the previous delegate, so state from an earlier ad does
            // not carry into this one.
            release()
            // A valid ad is processed on the coroutine scope (if the scope is null nothing runs) and
            // passed on to the external listener.
            if (AdValidator.isValid(ad, AdFormat.INTERSTITIAL)) {
                coroutineScope?.launch {
                    handleLoadedAd(ad)
                }
                externalListener?.onAdReceived(ad)
                return
            } else {
                // For a rejected ad, the same object is cast to the GAM interstitial type. The
                // delegate's load callback is then put into a copy of the mediation params before
                // the load handler starts.
                val gamInterstitialAd =
                    ReflectionHelper.cast<AdManagerInterstitialAd>(ad)
                adDelegate = AdLoadWrapper(ad, gamInterstitialAd, externalListener)

                val gamInterstitialAdImpl = AHGamInterstitialAd()

                val adLoadCallbackParams = mediationParams.copy(
                    adLoadCallback = adDelegate?.getAdLoadCallback(),
                    adNetworkDetailsImpl = gamInterstitialAdImpl,
                )

                AdLoadHandler(
                    mediationParams = adLoadCallbackParams,
                    adAvailabilityCallback = gamCallback(this@PobInterstitialAdapter)
                ).start(gamInterstitialAd)
                externalListener?.onAdReceived(ad)
            }
        }

        override fun onAppLeaving(interstitial: POBInterstitial) {
            externalListener?.onAppLeaving(interstitial)
        }

        private fun handleLoadedAd(ad: POBInterstitial) {
            try {
                // The info names OPEN_WRAP_DFP as the network and stores the ad unit ID from the
                // ad request in the adapter.
                val adInfo = createAdInfo(ad, null, null).apply {
                    adNetworkSdk = AdSdk.OPEN_WRAP_DFP
                }
                reportAdapter(ad, adInfo, "OpenWrapDfpInterstitialAdapter")
                // When mediaData does not pass the interstitial format check, its load wrapper
                // becomes the delegate and the listener is told that the ad loaded.
                if (!isValidForFormat(mediaData, AdFormat.INTERSTITIAL)) {
                    mediaData?.apply {
                        adDelegate = adLoadWrapper
                        adListener?.onAdLoaded(adObject)
                    }
                }
            } catch (e: Exception) {
                ErrorLogger.log(e)
            }
        }
    }

    /**
     * Because this is lateinit, getInternalAdListener throws until initListener has assigned a
     * PobListener.
     */
    private lateinit var internalAdListener: POBInterstitial.POBInterstitialListener
    private var externalListener: POBInterstitial.POBInterstitialListener? = null
    private var adDelegate: AdLoadWrapper? = null
    /**
     * Atomic flag set by onAdOpened and cleared by release; it gates close reporting and block
     * handling.
     */
    private val adOpened = AtomicBoolean(false)

    init {
        initState()
        externalListener = mediationParams.listener as? POBInterstitial.POBInterstitialListener
        initListener()
        registerListeners()
    }

    override fun release() {
        adOpened.set(false)
        adDelegate?.release()
        adDelegate = null
        super.release()
    }

    fun initListener() {
        internalAdListener = PobListener()
    }

    override fun getInternalAdListener(): POBInterstitial.POBInterstitialListener {
        return internalAdListener
    }

    override fun onBlocked(adBlockReasons: Array<AdBlockReason>?) {
        super.onBlocked(adBlockReasons)
        // Acts only when the ad has not opened yet and BlockReasonFilter finds no reasons in the
        // block list. It also needs the listener class to be present at runtime, since the cast
        // refers to it.
        if (!adOpened.get() && !BlockReasonFilter.hasReasons(adBlockReasons)) {
            if (ClassAvailability.isAvailable("com.pubmatic.sdk.openwrap.core.POBAdEventListener")) {
                // Let the ad's own event listener know that the blocked ad is closed
                ReflectionHelper.cast<POBAdEventListener>(
                    any = adObject.get()
                )
                    ?.onAdClosed()
            }
        }
    }

    override fun reset() {
        super.reset()
        initState()
    }

    override fun onShowStart() = Unit

    override fun onShowEnd() {
    }

    fun initState() = Unit

    /**
     * Builds the mediator data for the ad and, as a side effect, sets adUnitId from the ad
     * request, which may be null.
     */
    fun createAdInfo(
        view: POBInterstitial,
        creativeId: String?,
        excludedData: Any?
    ): MediatorExtraData {
        adUnitId = view.adRequest?.adUnitId
        return MediatorExtraData(
            AdSdk.OPEN_WRAP_DFP,
            view,
            AdFormat.INTERSTITIAL,
            adUnitId,
        )
    }
}
