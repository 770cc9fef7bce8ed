/*
 * Holds the Gson-mapped shapes for high-CPM settings: per-format feature flags, per-format SDK
 * config items that carry a CPM limit, network ids and currency, and a plain limit holder.
 */
package com.mibefen.sdk.engine.features.highcpm

import com.google.gson.annotations.SerializedName

class HighCpmData {
    data class HighCpmFeatureFlag(
        @SerializedName("hcpmi") val highCpmInterstitial: HighCpmSettingInfo?,
        @SerializedName("hcpmr") val highCpmRewarded: HighCpmSettingInfo?,
    )

    data class HighCpmSettingInfo(
        @SerializedName("e") val enabled: Boolean?,
    )

    data class HighCpmSdkConfig(
        @SerializedName("hcpmi") val highCpmInterstitial: HighCpmItem?,
        @SerializedName("hcpmr") val highCpmRewarded: HighCpmItem?,
    )

    /**
     * Each format gets a single item with one CPM limit for its listed network ids, rather than
     * grouped thresholds.
     */
    data class HighCpmItem(
        @SerializedName("cur") val currency: String? = "USD",
        @SerializedName("n") val networks: List<Int>?,
        @SerializedName("cpm_v") val highCpmLimit: Double,
        @SerializedName("e") val enabled: Boolean?,
    )

    /**
     * This class has no SerializedName annotations, so it maps by its property names as written.
     * timeout is its only mutable field.
     */
    data class HighCpmLimit(
        val value: Double = 0.0,
        var timeout: Int? = 0,
        val currency: String = "USD"
    )
}
