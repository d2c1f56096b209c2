/*
 * Holds one weather alert for a location. fromJson builds it from a JSON object, and addToMap
 * writes it back under the same keys: id, title, summary, description, instruction, severity,
 * icon, onset, ends, expires and area.names. fromJson records a crash report and returns null when
 * the id or title is missing. It keeps severity and icon only when WeatherSeverity lists them as
 * known values. Expiry falls back from expires to ends, the icon falls back from the alert's own
 * icon to a severity icon, and severityComparator gives the order used for sorted lists.
 */
package yo.core.weather.alert

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import rs.core.CoreConfig
import rs.core.json.JsonUtil
import rs.core.service.CrashReporter
import rs.core.time.TimeUtil
import yo.core.weather.WeatherSeverity

class WeatherAlert(val locationId: String) {
    var area: AlertArea? = null
    lateinit var id: String
        private set
    lateinit var title: String
        private set
    var summary: String? = null
        private set
    var description : String? = null
        private set
    var instruction : String? = null
        private set
    /**
     * Set by fromJson only to values found in WeatherSeverity.alertTypes, and read through
     * iconKey.
     */
    private var icon: String? = null
    var onset = 0L
        private set
    var ends = 0L
        private set
    private var expires = 0L
    /**
     * Stays "unknown" unless fromJson finds a severity listed in WeatherSeverity.severityNames.
     */
    var severity: String = "unknown"
        private set

    /**
     * Needs id and title to be set first, because reading an uninitialized lateinit property
     * throws. The area object is written only when area is non-null, and it is an empty object
     * when the area has no names.
     */
    fun addToMap(map: MutableMap<String, JsonElement>) {
        val alertArea = area
        if (alertArea != null) {
            val areaMap = mutableMapOf<String, JsonElement>()
            val namesList = mutableListOf<JsonElement>()
            for (name in alertArea.names) {
                namesList.add(JsonPrimitive(name))
            }
            if (namesList.size != 0) JsonUtil.putArray(areaMap, "names", JsonArray(namesList))

            JsonUtil.putObject(map, "area", JsonObject(areaMap))
        }
        JsonUtil.putString(map, "id", id)
        JsonUtil.putString(map, "title", title)
        JsonUtil.putString(map, "summary", summary)
        JsonUtil.putString(map, "description", description)
        JsonUtil.putString(map, "instruction", instruction)
        JsonUtil.putString(map, "severity", severity)
        JsonUtil.putString(map, "icon", icon)
        JsonUtil.putString(map, "onset", TimeUtil.formatIso(onset))
        JsonUtil.putString(map, "ends", TimeUtil.formatIso(ends))
        JsonUtil.putString(map, "expires", TimeUtil.formatIso(expires))
    }

    /**
     * Prefixes the stored icon, so an icon value x yields "alert_x". It is null when fromJson
     * found no accepted icon, which lets iconKeyOrDefault fall back to the severity icon.
     */
    val iconKey: String?
        get() {
            val s = icon ?: return null
            return "alert_$s"
        }

    val iconKeyOrDefault: String
        get() {
            return iconKey ?: WeatherSeverity.iconFor(severity)
        }

    /**
     * Uses ends whenever expires is NaN according to TimeUtil.isNaN.
     */
    val effectiveExpires: Long
        get() {
            return if (TimeUtil.isNaN(expires)) ends else expires
        }

    /**
     * error() throws IllegalStateException when both expires and ends are NaN. Otherwise the alert
     * counts as expired only when the current GMT time is strictly after the effective expiry.
     */
    fun isExpired(): Boolean {
        val expiration = effectiveExpires
        if (TimeUtil.isNaN(expiration)) {
            error("expirationGmt is NaN")
        }
        val now = TimeUtil.currentGmt()

        return  now > expiration
    }

    override fun toString(): String {
        var s = "$severity, id=$id"
        if (summary != null) {
            s += "\n$summary"
        }
        return s
    }

    companion object {
        /**
         * Negating compareSeverityNames puts the severity it ranks higher first. Alerts of equal
         * severity are ordered by ascending onset, so the earlier one comes first.
         */
        private val severityOrder = Comparator<WeatherAlert> { first: WeatherAlert, second: WeatherAlert ->
            // reverse order
            val result = -WeatherSeverity.compareSeverityNames(first.severity, second.severity)
            if (result == 0) {
                first.onset.compareTo(second.onset)
            } else result
        }
        val severityComparator: Comparator<WeatherAlert> get() = severityOrder

        fun fromJson(locationId:String, json: JsonObject): WeatherAlert? {
            val alert = WeatherAlert(locationId)

            val id = JsonUtil.getString(json, "id") ?: run {
                CrashReporter.recordException(IllegalStateException("id missing"))
                // in debug builds the onset time stands in for a missing id
                if (CoreConfig.isDebug) JsonUtil.getString(json, "onset") else return null
            }
            // The debug fallback can itself be null when onset is absent too, so a null id here
            // still rejects the alert.
            if (id == null) return null

            alert.id = id
            alert.title = JsonUtil.getString(json, "title") ?: run {
                CrashReporter.recordException(IllegalStateException("title missing"))
                return null
            }
            alert.summary = JsonUtil.getString(json, "summary")
            alert.description = JsonUtil.getString(json, "description")
            alert.instruction = JsonUtil.getString(json, "instruction")
            JsonUtil.getString(json, "severity")?.let {
                if (it in WeatherSeverity.severityNames) {
                    alert.severity = it
                }
            }
            JsonUtil.getString(json, "icon")?.let {
                if (it in WeatherSeverity.alertTypes) {
                    alert.icon = it
                }
            }

            // A missing string is passed on to TimeUtil.parseIso as null.
            alert.onset = JsonUtil.getString(json, "onset").let { TimeUtil.parseIso(it) }
            alert.ends = JsonUtil.getString(json, "ends").let { TimeUtil.parseIso(it) }
            alert.expires = JsonUtil.getString(json, "expires").let { TimeUtil.parseIso(it) }
            // Area names are read only when an area object is present; otherwise area stays null.
            val areaObj = JsonUtil.getJsonObject(json, "area")

            if (areaObj != null) {
                val region = AlertArea()
                region.parseNames(areaObj)
                alert.area = region

            }
            return alert

        }
    }

    class AlertArea {

        var names: Array<String> = emptyArray()
            private set

        /**
         * Keeps the previous names when the names array is absent. Each element must be a JSON
         * primitive, since jsonPrimitive throws for objects and arrays.
         */
        fun parseNames(json: JsonObject) {
            JsonUtil.getJsonArray(json, "names")?.let { array ->
                names = array.map { it.jsonPrimitive.content }.toTypedArray()
            }
        }
    }
}
