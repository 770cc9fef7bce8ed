/*
 * Turns remote high-CPM configuration into per-network limit maps for the interstitial and
 * rewarded formats. loadConfig parses the feature flags, the main config and the fallback config
 * into the three fields. getLimits and getFallbackLimits then pass the matching format entry
 * through resolveLimits and buildLimits, and both are gated by isFeatureEnabled. loadConfig has to
 * run first: every field starts null, and a null entry resolves to no limits. Formats other than
 * interstitial and rewarded never get limits.
 */
package com.mibefen.sdk.engine.features.highcpm

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.mibefen.sdk.engine.features.highcpm.HighCpmData.HighCpmFeatureFlag
import com.mibefen.sdk.engine.features.highcpm.HighCpmData.HighCpmItem
import com.mibefen.sdk.engine.features.highcpm.HighCpmData.HighCpmLimit
import com.mibefen.sdk.engine.features.highcpm.HighCpmData.HighCpmSdkConfig
import sdk.engine.common.ConfigManager
import sdk.engine.common.FeatureLimitProvider
import sdk.engine.common.SdkCore

class HighCpmLimitProvider : FeatureLimitProvider<HighCpmLimit>() {

    private var featureFlag: HighCpmFeatureFlag? = null
    private var sdkConfig: HighCpmSdkConfig? = null
    private var fallbackSdkConfig: HighCpmSdkConfig? = null

    override fun loadConfig() {
        // featureFlag is only replaced when the flags JSON holds an "ff" object, so a later load
        // without it keeps the previous flags.
        ConfigManager.instance.sdkConfig().featureFlagsJson().optJSONObject("ff")?.let {
            featureFlag = getGson().fromJson(it.toString(), HighCpmFeatureFlag::class.java)
        }
        val highCpmSdkConfig = ConfigManager.instance.sdkConfig().highCpmJson()
        sdkConfig = getGson().fromJson(highCpmSdkConfig.toString(), HighCpmSdkConfig::class.java)
        // The fallback config sits under "b" and then "f". If either object is absent,
        // fallbackSdkConfig keeps its previous value.
        ConfigManager.instance.appConfig().buyersJson().optJSONObject("b")?.let { buyers ->
            buyers.optJSONObject("f")?.let {
                fallbackSdkConfig = getGson().fromJson(it.toString(), HighCpmSdkConfig::class.java)
            }
        }
    }

    /**
     * Fallback limits pass through the same feature-flag check as the main limits. The applied
     * marker is set only for a non-empty map, so a disabled or empty fallback leaves it unchanged.
     */
    override fun getFallbackLimits(adFormat: AdFormat): Map<AdSdk, HighCpmLimit>? {
        return when (adFormat) {
            AdFormat.INTERSTITIAL -> {
                resolveLimits(adFormat, fallbackSdkConfig?.highCpmInterstitial)?.let {
                    if (it.isNotEmpty()) {
                        interstitialFallbackApplied().set(true)
                        it
                    } else null
                }
            }
            AdFormat.REWARDED -> {
                resolveLimits(adFormat, fallbackSdkConfig?.highCpmRewarded)?.let {
                    if (it.isNotEmpty()) {
                        rewardedFallbackApplied().set(true)
                        it
                    } else null
                }
            }
            else -> null
        }
    }

    override fun getSecondaryLimits(adFormat: AdFormat): Map<AdSdk, HighCpmLimit>? {
        return null
    }

    /**
     * The ad format is ignored here. Fallback is chosen only when there is no active config or the
     * active config is stale.
     */
    override fun shouldUseFallback(adFormat: AdFormat): Boolean {
        return SdkCore.instance.activeConfig() == null || SdkCore.instance.isConfigStale()
    }

    /**
     * A missing flag object, a missing format entry or a null enabled value all give false.
     */
    override fun isFeatureEnabled(adFormat: AdFormat): Boolean {
        when (adFormat) {
            AdFormat.INTERSTITIAL -> {
                featureFlag?.highCpmInterstitial?.enabled?.let { return it }
            }
            AdFormat.REWARDED -> {
                featureFlag?.highCpmRewarded?.enabled?.let { return it }
            }
            else -> Unit
        }
        return false
    }

    override fun isNetworkSupported(adFormat: AdFormat, adNetwork: AdSdk): Boolean {
        return true
    }

    /**
     * A network counts as limited only when its value is above zero, so networks that buildLimits
     * set to 0.0 report false.
     */
    override fun hasLimit(adFormat: AdFormat, adNetwork: AdSdk): Boolean {
        return when (adFormat) {
            AdFormat.INTERSTITIAL -> (interstitialLimits()?.get(adNetwork)?.value ?: 0.0) > 0.0
            AdFormat.REWARDED -> (rewardedLimits()?.get(adNetwork)?.value ?: 0.0) > 0.0
            else -> false
        }
    }

    override fun getLimits(adFormat: AdFormat): Map<AdSdk, HighCpmLimit>? {
        return when (adFormat) {
            AdFormat.INTERSTITIAL -> {
                resolveLimits(adFormat, sdkConfig?.highCpmInterstitial)
            }
            AdFormat.REWARDED -> {
                resolveLimits(adFormat, sdkConfig?.highCpmRewarded)
            }
            else -> {
                null
            }
        }
    }

    fun resolveLimits(
        adFormat: AdFormat,
        input: HighCpmItem?
    ): Map<AdSdk, HighCpmLimit>? {
        // An empty map becomes null, so callers get null both when the feature is off and when no
        // networks resolve.
        return buildLimits(adFormat, input).takeIf { it.isNotEmpty() }
    }

    fun buildLimits(
        adFormat: AdFormat,
        input: HighCpmItem?
    ): Map<AdSdk, HighCpmLimit> {
        val result = mutableMapOf<AdSdk, HighCpmLimit>()

        // The check uses enabled == false rather than negation, so an item whose enabled is null
        // is treated as switched on.
        if (!isFeatureEnabled(adFormat) || input == null || input.enabled == false) return result

        val supportedNetworks = supportedNetworks(adFormat)

        // With no network list, every supported network gets the same configured limit.
        if (input.networks.isNullOrEmpty()) {
            supportedNetworks.forEach { adNetwork ->
                result[adNetwork] = HighCpmLimit(input.highCpmLimit, currency = input.currency ?: "USD")
            }
        } else {
            // Only the listed networks get the configured limit, the rest get 0.0
            supportedNetworks.forEach { adNetwork ->
                result[adNetwork] = HighCpmLimit(0.0, currency = input.currency ?: "USD")
            }
            // Codes for which AdSdk.valueFrom returns null are skipped. A listed network outside
            // supportedNetworks is still added. For example, with supported A, B, C, networks
            // ["A"] and limit 5.0, the result is A=5.0, B=0.0, C=0.0.
            input.networks.forEach { networkCode ->
                AdSdk.valueFrom(networkCode)?.let { adNetwork ->
                    result[adNetwork] = HighCpmLimit(input.highCpmLimit, currency = input.currency ?: "USD")
                }
            }
        }

        return result
    }
}
