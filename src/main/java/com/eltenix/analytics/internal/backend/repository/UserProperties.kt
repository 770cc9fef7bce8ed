/*
 * Builds a UserProperties with a country from JSON text, logging parse errors and returning null.
 */
package com.eltenix.analytics.internal.backend.repository

import com.eltenix.analytics.internal.logger.Logger
import org.json.JSONException
import org.json.JSONObject

data class UserProperties(var country: String? = null) {
    companion object {
        fun fromJson(json: String): UserProperties? = try {
            val jsonObject = JSONObject(json)
            // A missing or JSON-null country returns null instead of an object with null country.
            if (jsonObject.isNull("country").not()) {
                UserProperties(jsonObject.getString("country"))
            } else null
        } catch (ex: JSONException) {
            Logger.error(
                "When trying to get json string from \n\t[$json] object\nan Error has occurred:",
                ex
            )
            null
        }
    }
}
