/*
 * Adapts interstitial ads from the Pangle network to the base ad network adapter. The companion
 * builds the network context, with the network's full-screen activity classes and JSON player
 * parameters, before the instance exists. The interstitial config loaded at construction feeds
 * bindMediatorData, which builds adData. getAdJson then reads the ad's JSON from adData, and
 * applyAdContent adds view data described by the config's jsonMD to the validator.
 */
package p.haeg.w

import android.app.Activity
import com.mibefen.sdk.configuration.model.adnetworks.player.PlayerConfigOwner
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject

internal class PangleInterstitialAdapter(
    adNetworkParams: AdNetworkParams
) : BaseAdNetworkAdapter(
    adNetworkParams = adNetworkParams,
    adNetworkContext = PangleConfigFactory.createNetworkContext(adNetworkParams),
    isActivityListener = false
) {

    /**
     * Interstitial config for this network, refreshed by reloadConfig. While it is null,
     * bindMediatorData sets adData to null.
     */
    private var pangleConfig: PangleInterstitialConfig? = null

    init {
        loadPangleConfig()
        initAdData(adNetworkParams.adObject, adNetworkParams.mediatorExtraData, null)
    }

    override fun bindMediatorData(
        adView: Any?,
        mediatorExtraData: MediatorExtraData?
    ) {
        if (mediatorExtraData == null) return

        this.adData = pangleConfig?.let {
            MediatorAdData(
                mediatorExtraData, BidFormat.INTERSTITIAL_AD_JSON, AdFormat.INTERSTITIAL, PangleAdData(
                    it,
                    DataSourceKey.PANGLE_JSON_INTERSTITIAL_DATA, DataSourceKey.PANGLE_JSON_INTERSTITIAL_ALTERNATIVE_DATA, AdFormat.INTERSTITIAL
                ),
                networkContext()?.details?.urls, eventHub()
            )
        }
    }

    override fun onActivity(activity: Activity?) {
        super.onActivity(activity)
        // The player-data-ready event fires only for a non-null activity, but the validator
        // receives the wrapped activity even when it is null.
        activity?.let {
            eventHub().dispatch(
                AdEventType.ON_AD_PLAYER_DATA_READY,
                activity
            )
        }
        validator.setActivity(
            ActivityWrapper.wrap(
                activity
            )
        )
    }

    override fun reloadConfig() {
        super.reloadConfig()
        loadPangleConfig()
    }

    private fun loadPangleConfig() {
        // getAdNetworkConfig must return a PangleInterstitialConfig here; a null result or another
        // type makes the cast throw.
        pangleConfig = ConfigManager.instance().getAdNetworkConfig(AdSdk.PANGLE, AdFormat.INTERSTITIAL) as PangleInterstitialConfig
    }

    override fun getAdJson(data: Any): JSONObject? {
        // As a side effect the helper is given the ad data type. The returned JSON comes from
        // adData, and source data that is not a JSONObject yields null.
        adData?.apply { type?.let { adHelper?.setType(it) } }
        return (adData?.jsonSource?.data as? JSONObject)
    }

    override fun applyAdContent(view: Any?, adContent: String?): Any? {
        val jsonMD = pangleConfig?.details?.jsonMD
        // Each set found in the view under the config's jsonMD is added to the validator, and the
        // view itself is returned unchanged.
        collectViewData(view, jsonMD) { it?.addValidSet() }
        return view
    }

    private fun Set<*>?.addValidSet() {
        this?.apply { validator.addValidSet(this) }
    }

    /**
     * Companion members run without an instance, which lets createNetworkContext be called while
     * the superclass constructor arguments are evaluated.
     */
    private companion object PangleConfigFactory {

        private fun createNetworkContext(adNetworkParams: AdNetworkParams): AdNetworkContext {
            return AdNetworkContext(
                AdNetworkDetails(
                    adNetworkParams.eventHub,
                    adNetworkParams.coroutineScope,
                    AdSdk.PANGLE,
                    getActivityClassNames(),
                    AdFormat.INTERSTITIAL,
                    adNetworkParams.mediatorExtraData.mediatorSdk,
                    adNetworkParams.mediatorExtraData.adUnitId,
                    createPlayerParams(adNetworkParams)
                )
            )
        }

        /**
         * The player parameters read JSON ad data under the interstitial media player key on the
         * adapter's coroutine scope, with the ad as player config owner.
         */
        private fun createPlayerParams(adNetworkParams: AdNetworkParams) =
            PlayerParamsFactory(
                PlayerParams(
                    AdSdk.PANGLE,
                    AdFormat.INTERSTITIAL,
                    AdDataType.JSON,
                    adNetworkParams.coroutineScope,
                    DataSourceKey.PANGLE_JSON_INTERSTITIAL_MEDIA_PLAYER,
                    Dispatchers.Default,
                    Dispatchers.Main,
                    null,
                    PlayerConfigOwner.AD
                )
            )

        private fun getActivityClassNames(): List<String> = listOf(
            "com.bytedance.sdk.openadsdk.activity.TTFullScreenExpressVideoActivity",
            "com.bytedance.sdk.openadsdk.activity.TTFullScreenVideoActivity",
            "com.bytedance.sdk.openadsdk.activity.TTAdActivity",
            "com.bytedance.sdk.openadsdk.activity.TTInterstitialActivity",
            "com.bytedance.sdk.openadsdk.activity.TTInterstitialExpressActivity",
            "com.bytedance.sdk.openadsdk.activity.TTLandingPageActivity",
            "com.bytedance.sdk.openadsdk.activity.TTPlayableLandingPageActivity",
            "com.bytedance.sdk.openadsdk.activity.TTVideoLandingPageActivity",
            "com.bytedance.sdk.openadsdk.activity.TTWebsiteActivity",
        )
    }

    override fun bindView(view: Any?) {
        trackView(view)
    }

    override fun prepareView(view: Any?): Any? = view

}
