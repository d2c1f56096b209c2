/*
 * Holds the first home id and a provider id per weather request type, and converts them to and
 * from JSON. fromJson builds an instance only when firstHomeId is present, then reads the current
 * and forecast provider ids, and writeTo writes the same three keys back. Reads and writes of a
 * provider id accept only request ids listed in WeatherRequest.supportedTypes. A changed id calls
 * WeatherManager.markDirty.
 */
package yo.core.weather

import java.util.HashMap
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonUtil
import rs.core.service.CrashReporter

class ProviderSettings(private val host: WeatherManager, firstHomeIdParam: String?) {
    /**
     * checkNotNull throws IllegalStateException on null, which is why fromJson checks the key
     * first and reports to CrashReporter instead.
     */
    val firstHomeId: String = checkNotNull(firstHomeIdParam) { "firstHomeId is null" }

    private val providerIds = HashMap<String, String?>()

    companion object Factory {
        fun fromJson(host: WeatherManager, json: JsonObject?): ProviderSettings? {
            val json = json ?: return null
            val firstHomeId = JsonUtil.getString(json, "firstHomeId")
            if (firstHomeId == null) {
                // The JSON text is attached before the exception is recorded, so the report
                // carries the input that lacked the key.
                CrashReporter.setString("json", JsonUtil.toJsonString(json))
                CrashReporter.recordException(IllegalStateException("firstHomeId missing"))
                return null
            }
            val result = ProviderSettings(host, firstHomeId)
            result.readProviders(json)
            return result
        }
    }

    private fun saveSettings() {
        WeatherManager.markDirty()
    }

    private fun readProviders(json: JsonObject) {
        // A missing JSON key stores null under that type, which getProviderId then returns.
        providerIds["current"] = JsonUtil.getString(json, "currentProviderId")
        providerIds["forecast"] = JsonUtil.getString(json, "forecastProviderId")
    }

    fun getProviderId(requestId: String): String? {
        val supported = WeatherRequest.supportedTypes.contains(requestId)
        // check throws IllegalStateException for an unlisted id.
        check(supported) { "Unexpected requestId=$requestId" }
        return providerIds[requestId]
    }

    fun setProviderId(requestId: String, value: String?) {
        val supported = WeatherRequest.supportedTypes.contains(requestId)
        check(supported) { "Unexpected requestId=$requestId" }
        // An unchanged value, null to null included, returns before storing, so markDirty runs
        // only on a real change.
        if (getProviderId(requestId) == value) return
        providerIds[requestId] = value
        saveSettings()
    }

    fun writeTo(map: MutableMap<String, JsonElement>) {
        JsonUtil.setString(map, "firstHomeId", firstHomeId)
        JsonUtil.setString(map, "currentProviderId", providerIds["current"])
        JsonUtil.setString(map, "forecastProviderId", providerIds["forecast"])
    }
}
