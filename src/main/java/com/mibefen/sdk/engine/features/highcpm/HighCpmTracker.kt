/*
 * Decides whether one ad's revenue reaches the configured high-CPM limit and reports incidents.
 * The constructor subscribes to revenue events, so the latest non-null revenue JSON is kept.
 * isHighCpm asks the SdkCore provider for the limit and compares it with getRevenue.
 * sendHighCpmIncident publishes the limit stored by the last isHighCpm call. unregisterListeners
 * ends the subscription and drops both the bus and the revenue.
 */
package com.mibefen.sdk.engine.features.highcpm

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.mibefen.sdk.engine.features.highcpm.HighCpmData.HighCpmLimit
import org.json.JSONObject
import sdk.engine.common.EventBus
import sdk.engine.common.EventType
import sdk.engine.common.RevenuePrecision
import sdk.engine.common.SdkCore

class HighCpmTracker(
    private var eventBus: EventBus?,
    private val adFormat: AdFormat, private val mediation: AdSdk, private val adNetwork: AdSdk,
    private var revenueData: JSONObject? = null
) {

    // Used whenever the revenue is missing or not precise enough
    private val defaultRevenue = 1000.0

    /**
     * This stays null until isHighCpm gets past shouldCheck. It keeps its previous value when a
     * later call returns early.
     */
    private var highCpmLimit: HighCpmLimit? = null

    // Kept so that unregisterListeners removes the same listener that init subscribed
    private val revenueListener: (JSONObject?) -> Unit = { revenueData -> setRevenueData(revenueData) }

    init {
        eventBus?.subscribe(EventType.ON_REVENUE_EXTRACTED, revenueListener)
    }

    /**
     * After this call, publishing does nothing and getRevenue returns defaultRevenue.
     */
    fun unregisterListeners() {
        eventBus?.unsubscribe(EventType.ON_REVENUE_EXTRACTED, revenueListener)
        eventBus = null
        revenueData = null
    }

    fun isHighCpm(): Boolean {
        if (!SdkCore.instance.highCpmProvider().shouldCheck(adFormat, adNetwork)) { return false }
        highCpmLimit = SdkCore.instance.highCpmProvider().getLimit(adFormat, adNetwork)
        // Missing or imprecise revenue counts as 1000.0. A limit of 50.0 is then reached without
        // real revenue, while a limit of 2000.0 needs precise revenue of at least 2000.0.
        return highCpmLimit != null && (highCpmLimit?.value!!) <= getRevenue()
    }

    // Event Reporting

    fun sendHighCpmIncident(timeout: Long) {
        // Revenue is recomputed at publish time. The limit is null if isHighCpm never fetched one,
        // and the currency is always the default "USD".
        eventBus?.publish(
            EventType.ON_HIGH_CPM_INCIDENT,
            HighCpmIncidentInfo(timeout, getRevenue(), highCpmLimit?.value)
        )
    }

    // Helpers

    fun getRevenue(): Double {
        // Each mediation has its own precision key and accepted value. A missing key fails the
        // check and yields defaultRevenue.
        return if (revenueData == null) {
            defaultRevenue
        } else {
            when (mediation) {
                AdSdk.ADMOB, AdSdk.GAM -> {
                    // we have revenue
                    if (RevenuePrecision.isPrecise(
                            revenueData!!.optString(
                                "precision"
                            )
                        )
                    ) {
                        // optDouble returns defaultRevenue when "revenue" is missing or not
                        // numeric.
                        revenueData!!.optDouble("revenue", defaultRevenue)
                    } else {
                        defaultRevenue
                    }
                }

                // For these mediations the key is "revenuePrecision", and "exact" is matched
                // ignoring case.
                AdSdk.MAX, AdSdk.APPLOVIN -> {
                    // we have revenue
                    if (revenueData!!.optString("revenuePrecision")
                            .equals("exact", true)
                    ) {
                        revenueData!!.optDouble("revenue", defaultRevenue)
                    } else {
                        defaultRevenue
                    }
                }

                // Only a "BID" precision, matched ignoring case, counts as real revenue here.
                AdSdk.LEVELPLAY, AdSdk.IRONSOURCE -> {
                    // we have revenue
                    if (revenueData!!.optString("precision")
                            .equals("BID", true)
                    ) {
                        revenueData!!.optDouble("revenue", defaultRevenue)
                    } else {
                        defaultRevenue
                    }
                }

                else -> {
                    // Any other mediation always uses defaultRevenue, whatever the JSON holds.
                    defaultRevenue
                }
            }
        }
    }

    fun setRevenueData(revenueData: JSONObject?) {
        // Null events are ignored, so the last non-null revenue stays until unregisterListeners
        // clears it.
        if (revenueData != null)
            this.revenueData = revenueData
    }

    /**
     * This is the payload of ON_HIGH_CPM_INCIDENT. The revenue is either a precise value or
     * defaultRevenue.
     */
    data class HighCpmIncidentInfo(
        val timeout: Long,
        val revenue: Double? = 0.0,
        val highCpmLimit: Double? = 0.0,
        val currency: String = "USD",
    )
}
