/*
 * Holds the base service address, version path and two mutable test URLs.
 */
package com.eltenix.analytics.internal.backend.repository.api

object API {
    const val API_VERSION = "/v2"
    const val API_URL = "https://statgw.analytics.example"

    var TEST_PROXY_URL = ""
    var TEST_CUSTOM_URL = ""
}
