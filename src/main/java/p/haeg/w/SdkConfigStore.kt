/*
 * Holds the SDK configuration JSON and serves its per-network and per-mediation sections. Raw
 * downloads go through parseRawData, which URL-decodes the "json" field. restoreCache then parses
 * the decoded text, or the stored copy when the in-memory text is empty, into configJson, which
 * all getters read. Freshness compares the stored last-update time with a remote delay interval,
 * and the endpoint is created on first use.
 */
package p.haeg.w

import com.mibefen.sdk.engine.AdSdk
import org.json.JSONException
import org.json.JSONObject
import java.net.URLDecoder

internal class SdkConfigStore : BaseConfigStore(
    ConfigStorage(
        fileKey = "sdk_c.json",
        updateInfoKey = "sdk_c_last_update",
        freshDataMarkerKey = "ge_sdk_c_exist"
    )
), SdkConfigStoreContract {
    private var configJson = JSONObject()

    fun getAdSdkConfig(adSdk: AdSdk): JSONObject? {
        return try {
            // Sections are keyed by the SDK's lower-case name, and a missing section gives null.
            // An "adSdks" value that is not an object throws JSONException, which is logged and
            // turned into null.
            if (configJson.has("adSdks")) {
                val adSdkJson = configJson.getJSONObject("adSdks")
                adSdkJson.optJSONObject(adSdk.getLowerCaseName())
            } else null
        } catch (e: JSONException) {
            ErrorLogger.log(e)
            return null
        }
    }

    override fun onUpdated() {}

    override fun parseRawData(rawData: String): String {
        // A missing or empty "json" field throws, as does raw data that is not JSON. On success
        // the stored version keys are updated before the decoded text is returned.
        val json = JSONObject(rawData).optString("json", "")
        if (json.isNotEmpty()) {
            val decodedData = URLDecoder.decode(json, "utf-8")
            PreferenceStore.instance.putString(
                "sdk_last_version",
                "2.29.0"
            )
            PreferenceStore.instance.putString(
                "p_last_version",
                VersionInfo.current()
            )
            return decodedData
        } else {
            throw Exception("Can not decode SDKConfig, something is wrong with config [$rawData] or with key [json]")
        }
    }

    override fun restoreCache(decodedStreamInMemoryData: String?) {
        var data = decodedStreamInMemoryData
        // Stored data is read only when the fresh-data marker is set; otherwise the current
        // configJson is kept.
        if (data.isNullOrEmpty()) {
            if (PreferenceStore.instance.getBoolean("ge_sdk_c_exist", false)) {
                data = PreferenceStore.instance.getString(
                    "sdk_c.json",
                    "ge_sdk_c_exist"
                )
            } else return
        }
        if (data.isEmpty()) return

        try {
            configJson = JSONObject(data)
        } catch (e: JSONException) {
            PreferenceStore.instance.remove("ge_sdk_c_exist")
            PreferenceStore.instance.remove("sdk_c_last_update")
            configJson = JSONObject()
            ErrorLogger.log(e)
        }
    }

    override fun getJson(): JSONObject {
        return configJson
    }

    override fun isValidJson(decodedData: String): Boolean {
        try {
            JSONObject(decodedData)
            return true
        } catch (e: JSONException) {
            return false
        }
    }

    /**
     * Counts top-level keys only.
     */
    override fun hasFullConfig() = configJson.length() > 12

    override fun storeSampleRate() {
        PreferenceStore.instance.putDouble(
            "exp_sample", configJson.optDouble("e_s", 0.0)
        )
    }

    override fun provideEndPoint(): BaseEndPoint<Any> {
        if (currentEndPoint == null) {
            currentEndPoint = SdkConfigEndPoint(EndPointOptions(false), Any::class.java, null)
        }
        return currentEndPoint as SdkConfigEndPoint
    }

    override fun isSdkConfigEnabled(): Boolean = (provideEndPoint() as? SdkConfigEndPoint)?.enabled == true

    override val isFresh: Boolean
        get() {
            val updateTimeLong =
                PreferenceStore.instance.getLong("sdk_c_last_update", 0L)
            val delayInterval =
                RemoteConfig.instance.getLong("delay_time", 259200000L)
            // Example: with no stored update the time is 0, so the difference is the current epoch
            // time. That is larger than the default interval, so the config is not fresh.
            return System.currentTimeMillis() - updateTimeLong < delayInterval
        }


    override val isUpdating: Boolean
        get() = updatingFlag.get()

    override fun clearUpdating() {
        updatingFlag.set(false)
    }

    override val retryDelay: Long
        get() = 0L

    fun getMediationConfig(adSdk: AdSdk): JSONObject? {
        return try {
            if (configJson.has("mediations")) {
                val mediationsJson = configJson.getJSONObject("mediations")
                mediationsJson.optJSONObject(adSdk.getLowerCaseName())
            } else null
        } catch (e: JSONException) {
            ErrorLogger.log(e)
            return null
        }
    }

}
