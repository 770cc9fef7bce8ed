/*
 * Holds the purchase receipt, signature and public key to be verified, with the platform
 * defaulting to android. Its equality and hash use all four fields. toJson gives the body with
 * short key names.
 */
package com.eltenix.analytics.internal.modues.anticheat

import com.eltenix.analytics.internal.logger.Logger
import org.json.JSONException
import org.json.JSONObject

data class Receipt(
    val receipt: String = "",
    val signature: String = "",
    val publicKey: String = "",
    val platform: String = "android"
) {

    /**
     * The hash chains with 31 and wraps on Int overflow. For example, field hashes 1, 2, 3 and 4
     * give ((1·31+2)·31+3)·31+4 = 31810.
     */
    override fun hashCode(): Int = with(31) {
        var result = receipt.hashCode()
        result = result * this + signature.hashCode()
        result = result * this + publicKey.hashCode()
        result * this + platform.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Receipt) return false
        if (receipt != other.receipt) return false
        if (signature != other.signature) return false
        if (publicKey != other.publicKey) return false
        if (platform != other.platform) return false
        return true
    }

    fun toJson(): String {
        try {
            val json = JSONObject().apply {
                put("receipt", receipt)
                // The JSON keys for signature and publicKey are "sig" and "key".
                put("sig", signature)
                put("key", publicKey)
                put("platform", platform)
            }
            return json.toString()
        } catch (e: JSONException) {
            // If serializing fails, the error is logged and the method falls through to return an
            // empty string.
            Logger.error("", e)
        }
        return ""
    }

    override fun toString(): String {
        return "Receipt(receipt=$receipt, signature=$signature, publicKey=$publicKey, platform=$platform)"
    }
}
