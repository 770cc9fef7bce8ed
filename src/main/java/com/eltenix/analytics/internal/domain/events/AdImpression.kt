/*
 * An ad revenue event that serializes its fields to a JSON string under the code "adrv". It also
 * renders a tab-indented, multiline text form for logs. The timestamp is fixed when the object is
 * created, so repeated getJson calls report the same time.
 */
package com.eltenix.analytics.internal.domain.events

import org.json.JSONArray
import org.json.JSONObject

data class AdImpression(
    val sessionId: Long,
    val network: String,
    val revenue: Double,
    val source: String?,
    val placement: String?,
    val unit: String?,
    val inProgress: List<String>?
) : IEncodable {
    override val code = "adrv"
    /**
     * This is not a constructor parameter, so data-class equals and hashCode ignore it. A copy
     * made with copy gets a new current time.
     */
    val timestamp = System.currentTimeMillis()

    override fun getJson(): String {
        val json = JSONObject()
        json.accumulate("code", code)
        json.accumulate("timestamp", timestamp)
        json.accumulate("sessionId", sessionId)
        json.accumulate("ad_network", network)
        json.accumulate("revenue", revenue)
        json.accumulate("source", source)
        json.accumulate("placement", placement)
        json.accumulate("ad_unit", unit)
        // A null or empty list adds no inProgress key at all, rather than an empty array.
        inProgress?.let {
            if (it.isNotEmpty()) {
                val array = JSONArray()
                it.forEach { item->array.put(item)}
                json.accumulate("inProgress", array)
            }
        }
        return json.toString()
    }

    override fun toString(): String {
        val sbProps = StringBuffer("\n\t code: $code\n")
        sbProps.append("\t timestamp: $timestamp\n")
        sbProps.append("\t sessionId: $sessionId\n")
        sbProps.append("\t ad_network: $network\n")
        sbProps.append("\t revenue: $revenue\n")
        // Null optional fields are left out of the text instead of being printed as null.
        source?.let { sbProps.append("\t source: $it\n") }
        placement?.let { sbProps.append("\t placement: $it\n") }
        unit?.let { sbProps.append("\t ad_unit: $it\n") }
        // The list is printed with its own toString, for example [a, b].
        inProgress?.let { if (it.isNotEmpty()) {sbProps.append("\t inProgress: $inProgress\n") } }
        return sbProps.toString()
    }
}
