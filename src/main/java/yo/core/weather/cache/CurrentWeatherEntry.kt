/*
 * Holds one cached current-conditions record: parseJson fills the CurrentWeather snapshot and
 * marks the record loaded, while the alert set is read and written under the "alertReport" key by
 * a separate pair of methods. The weather itself is written back through moment.putInto.
 */
package yo.core.weather.cache

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import rs.core.json.JsonUtil
import rs.core.service.CrashReporter
import yo.core.weather.CurrentWeather
import yo.core.weather.alert.WeatherAlertSet

class CurrentWeatherEntry(locationId: String, requestId: String, providerId: String) : WeatherCacheRecord(locationId, requestId, providerId) {
    @JvmField
    var moment = CurrentWeather()

    private var alertReport: WeatherAlertSet? = null

    override val stationId: String?
        get() = moment.getStationId()

    fun getAlertReport(): WeatherAlertSet? {
        return alertReport
    }


    fun setAlertReport(value: JsonObject?) {
        // The alert set is built with this record's locationId, and passing null clears any
        // earlier report.
        this.alertReport = if (value != null) WeatherAlertSet.fromJson(this.locationId, value) else null
    }


    override fun copy(): WeatherCacheRecord {
        val result = CurrentWeatherEntry(locationId, requestId, providerId)
        // The weather snapshot is cloned, but the alert set instance is shared between the
        // original and the copy.
        result.moment = moment.clone() as CurrentWeather
        result.alertReport = this.alertReport
        return result
    }

    override fun readAlertReport(json: JsonObject) {
        setAlertReport(JsonUtil.findElement(json, "alertReport")?.jsonObject)
    }

    override fun parseJson(json: JsonObject?) {
        if (json == null) return
        // An "intervals" object here is reported as an error, but parsing still goes on as normal.
        if (json["intervals"]?.jsonObject != null) {
            CrashReporter.setString("requestId", requestId)
            CrashReporter.setString("jsonWeather", JsonUtil.stringify(json))
            CrashReporter.recordException(IllegalStateException("Current weather includes intervals"))
        }
        // Reads the provider id from "provider.id"; the resolved id becomes null when either level
        // is absent.
        setResolvedProviderId(json["provider"]?.jsonObject?.get("id")?.jsonPrimitive?.content)
        moment.updateFromJson(json)
        this.loaded = true
    }

    override fun writeAlertReport(json: MutableMap<String, JsonElement>) {
        // With no alerts, the "alertReport" key is left out entirely rather than written as null.
        if (alertReport != null) alertReport!!.addTo(json, "alertReport")
    }

    override fun writeWeather(json: MutableMap<String, JsonElement>) {
        this.moment.putInto(json)
    }

    override fun toString(): String {
        return "${super.toString()}: location=$locationId, request=$requestId, provider=$providerId, have = ${moment.hasWeather}"
    }
}
