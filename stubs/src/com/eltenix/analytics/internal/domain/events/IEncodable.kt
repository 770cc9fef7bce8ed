// Stand-in for the analytics SDK's event interface: an event code and its JSON form.
package com.eltenix.analytics.internal.domain.events

interface IEncodable {
    val code: String
    fun getJson(): String
}
