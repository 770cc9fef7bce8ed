/*
 * Decides, for each ad format, whether click thresholds apply, and builds a map from ad SDK to the
 * required user clicks and minimum display time. loadConfig fills three shared fields from the
 * remote and base configuration, and every other method reads them. It therefore has to run first,
 * or every check falls back to disabled. Only interstitial and rewarded formats are handled, and
 * any other format yields false or null. buildThresholds turns grouped config into per-SDK items,
 * and filterThresholds turns an empty result into null.
 */
package com.mibefen.sdk.engine.features.clickthreshold

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import shared.internal.core.AdFormatFeature
import shared.internal.core.ConfigProvider
import shared.internal.core.SdkState

class ClickThresholdFeature : AdFormatFeature<ClickThresholdData.ClickThresholdItem>() {

    var featureFlag: ClickThresholdData.ClickThresholdFeatureFlag? = null
    var sdkConfig: ClickThresholdData.ClickThresholdSdkConfig? = null
    var fallbackSdkConfig: ClickThresholdData.ClickThresholdSdkConfig? = null

    /**
     * A missing flag or setting counts as disabled.
     */
    override fun isEnabled(adFormat: AdFormat): Boolean {
        return when (adFormat) {
            AdFormat.INTERSTITIAL -> {
                featureFlag?.clickThresholdInterstitial?.enabled ?: false
            }

            AdFormat.REWARDED -> {
                featureFlag?.clickThresholdRewarded?.enabled ?: false
            }

            else -> false
        }
    }

    /**
     * If no unsupported list is present, every network counts as supported for interstitial and
     * rewarded. Any other format is reported as unsupported.
     */
    override fun isNetworkSupported(adFormat: AdFormat, adNetwork: AdSdk): Boolean {
        return when (adFormat) {
            AdFormat.INTERSTITIAL -> {
                val unsupportedNetworkIds =
                    featureFlag?.clickThresholdInterstitial?.unsupportedAdNetworks ?: emptyList()
                !unsupportedNetworkIds.contains(adNetwork.id)
            }

            AdFormat.REWARDED -> {
                val unsupportedNetworkIds =
                    featureFlag?.clickThresholdRewarded?.unsupportedAdNetworks ?: emptyList()
                !unsupportedNetworkIds.contains(adNetwork.id)
            }

            else -> false
        }
    }

    /**
     * An SDK with no entry in the format's threshold map counts as zero clicks, so the result is
     * false. Only a positive click count returns true.
     */
    override fun hasUserClicks(adFormat: AdFormat, adNetwork: AdSdk): Boolean {
        return when (adFormat) {
            AdFormat.INTERSTITIAL -> (interstitialThresholds()?.get(adNetwork)?.numberOfUserClicks ?: 0) > 0
            AdFormat.REWARDED -> (rewardedThresholds()?.get(adNetwork)?.numberOfUserClicks ?: 0) > 0
            else -> false
        }
    }

    /**
     * The format is ignored. The feature is available whenever no session is active; otherwise the
     * session state's permission decides.
     */
    override fun isAvailable(adFormat: AdFormat): Boolean {
        return SdkState.instance.let { it.activeSession() == null || it.isFeatureAllowed() }
    }

    /**
     * The feature flag and the fallback config are replaced only when their JSON objects exist, so
     * an earlier value survives a missing section. sdkConfig is reassigned on every call.
     */
    override fun loadConfig() {
        ConfigProvider.instance.apply {
            val featureFlagConfig = remoteConfig().featureFlagsJson().optJSONObject("ff")
            featureFlagConfig?.let { ffConfig ->
                gson().fromJson(
                    ffConfig.toString(),
                    ClickThresholdData.ClickThresholdFeatureFlag::class.java
                ).let {
                    featureFlag = it
                }
            }

            gson().fromJson(
                remoteConfig().clickThresholdJson().toString(),
                ClickThresholdData.ClickThresholdSdkConfig::class.java
            ).let {
                sdkConfig = it
            }

            this.baseConfig().rootJson().optJSONObject("b")
                ?.optJSONObject("f")
                ?.let { fallbackConfig ->
                    fallbackSdkConfig = gson().fromJson(
                        fallbackConfig.toString(),
                        ClickThresholdData.ClickThresholdSdkConfig::class.java
                    )
                }
        }
    }

    /**
     * Reads only the fallback config. When it yields thresholds, the format's fallback flag is set
     * to true before they are returned. An empty result leaves the flag untouched and returns
     * null.
     */
    override fun collectThresholds(adFormat: AdFormat): Map<AdSdk, ClickThresholdData.ClickThresholdItem>? {
        return when (adFormat) {
            AdFormat.INTERSTITIAL -> {
                val fallbackThresholds =
                    filterThresholds(adFormat, fallbackSdkConfig?.clickThresholdInterstitial)

                if (fallbackThresholds.isNullOrEmpty().not()) {
                    interstitialFallbackFlag().set(true)
                    fallbackThresholds
                } else {
                    null
                }
            }

            AdFormat.REWARDED -> {
                val fallbackThresholds =
                    filterThresholds(adFormat, fallbackSdkConfig?.clickThresholdRewarded)

                if (fallbackThresholds.isNullOrEmpty().not()) {
                    rewardedFallbackFlag().set(true)
                    fallbackThresholds
                } else {
                    null
                }
            }

            else -> {
                null
            }
        }
    }

    override fun getThresholds(adFormat: AdFormat): Map<AdSdk, ClickThresholdData.ClickThresholdItem>? {
        return null
    }

    /**
     * Uses the same building rules as collectThresholds, but reads the primary sdkConfig and never
     * touches a fallback flag.
     */
    override fun getSdkThresholds(adFormat: AdFormat): Map<AdSdk, ClickThresholdData.ClickThresholdItem>? {
        return when (adFormat) {
            AdFormat.INTERSTITIAL -> filterThresholds(adFormat, sdkConfig?.clickThresholdInterstitial)
            AdFormat.REWARDED -> filterThresholds(adFormat, sdkConfig?.clickThresholdRewarded)
            else -> null
        }
    }

    fun filterThresholds(
        adFormat: AdFormat,
        input: ClickThresholdData.ClickThresholdGroups?
    ): Map<AdSdk, ClickThresholdData.ClickThresholdItem>? {
        // Empty maps become null, so callers need only a null check.
        return buildThresholds(adFormat, input).takeIf { it.isNotEmpty() }
    }

    fun buildThresholds(
        adFormat: AdFormat,
        input: ClickThresholdData.ClickThresholdGroups?
    ): MutableMap<AdSdk, ClickThresholdData.ClickThresholdItem> {
        // The map is returned empty when the format's feature flag is off, the groups are missing,
        // or the groups are explicitly disabled.
        val result = mutableMapOf<AdSdk, ClickThresholdData.ClickThresholdItem>()

        // A missing "enabled" value counts as enabled; only an explicit false disables the groups.
        if (isEnabled(adFormat).not() || input == null || input.enabled == false) {
            return result
        }

        // Later writes replace earlier ones for the same SDK. For example, a group with no
        // networks and 3 clicks, plus a group listing network 5 with 1 click, gives every
        // supported SDK 3 clicks except the SDK for id 5, which gets 1. Missing click or
        // display-time values default to 100.
        input.clicksGroups
            ?.takeIf { it.isNotEmpty() }
            ?.let { groups ->
                val supportedSdks = sdksFor(adFormat)

                // Groups without networks apply to every supported SDK; network-specific groups override them.
                groups
                    .filter { it.networks.isNullOrEmpty() }
                    .forEach { group ->
                        supportedSdks.forEach { sdk ->
                            result[sdk] = ClickThresholdData.ClickThresholdItem(
                                numberOfUserClicks = group.numberOfUserClicks
                                    ?: 100,
                                minDisplayTime = group.minDisplayTime
                                    ?: 100
                            )
                        }
                    }

                // Network ids go through AdSdk.valueFrom, so a listed SDK gets an entry even if
                // sdksFor did not return it for this format.
                groups
                    .filter { it.networks.isNullOrEmpty().not() }
                    .forEach { group ->
                        group.networks.orEmpty()
                            .map { AdSdk.valueFrom(it.toInt()) }
                            .forEach { sdk ->
                                result[sdk] = ClickThresholdData.ClickThresholdItem(
                                    numberOfUserClicks = group.numberOfUserClicks
                                        ?: 100,
                                    minDisplayTime = group.minDisplayTime
                                        ?: 100
                                )
                            }
                    }
            }

        return result
    }

    /**
     * Returns the raw per-format flag settings. The result is null when the flag is not loaded or
     * the format is neither interstitial nor rewarded.
     */
    fun getSettingInfo(adFormat: AdFormat): ClickThresholdData.ClickThresholdSettingInfo? =
        when (adFormat) {
            AdFormat.INTERSTITIAL -> featureFlag?.clickThresholdInterstitial
            AdFormat.REWARDED -> featureFlag?.clickThresholdRewarded
            else -> null
        }

}
