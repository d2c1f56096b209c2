/*
 * Groups the alerts for one location with their provider and an optional area. fromJson parses
 * them from JSON, and addTo serializes them back under the same keys. fromJson drops alerts that
 * WeatherAlert.fromJson rejects or that have already expired, and returns null when no alert
 * remains or a required provider field is missing. It stores the JSON order in alerts and a
 * severity-sorted copy in sortedAlerts. The icon and highestSeverity getters summarize the set by
 * severity; highestSeverity also skips alerts that expired after parsing or that provider settings
 * mark as read.
 */
package yo.core.weather.alert

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import rs.core.App
import rs.core.json.JsonUtil
import rs.core.service.CrashReporter
import yo.core.weather.WeatherManager
import yo.core.weather.WeatherSeverity

class WeatherAlertSet(val locationId: String) {

    /** area (optional) */
    var area: AlertRegion? = null
        private set
    /**
     * Only the name is kept from the area object; an area without a name leaves area null.
     */
    class AlertRegion (val name: String)

    /** The data provider */
    lateinit var provider: AlertProvider
        private set
    class AlertProvider (
        val id: String,
        val name: String,
        val url: String?
    )

    /** all alerts */
    var alerts: List<WeatherAlert> = emptyList()
        private set

    /** Alerts sorted by severity/onset */
    var sortedAlerts: List<WeatherAlert> = emptyList()
        private set

    /**
     * Writes the set into parent under name, with keys area, provider and alerts, mirroring what
     * fromJson reads. provider is lateinit and only fromJson assigns it, so calling this on a set
     * built any other way throws.
     */
    fun addTo(parent: MutableMap<String, JsonElement>, name: String) {
        val map = mutableMapOf<String, JsonElement>()
        // Handle area

        area?.let {  areaInfo ->
            val areaMap = mutableMapOf<String, JsonElement>()
            JsonUtil.putString(areaMap, "name", areaInfo.name)
            map["area"] = JsonObject(areaMap)
        }
        // Handle provider
        val p = provider
        val providerMap = mutableMapOf<String, JsonElement>()
        JsonUtil.putString(providerMap, "id", p.id)
        JsonUtil.putString(providerMap, "name", p.name)
        JsonUtil.putString(providerMap, "url", p.url)
        map["provider"] = JsonObject(providerMap)
        val alertList = mutableListOf<JsonElement>()
        // Alerts are written in their original order, not in sortedAlerts order.
        for (alert in alerts) {
            val alertMap = mutableMapOf<String, JsonElement>()
            alert.addToMap(alertMap)
            alertList.add(JsonObject(alertMap))
        }
        JsonUtil.putArray(map, "alerts", JsonArray(alertList))
        parent[name] = JsonObject(map)
    }

    class AlertIcon(val iconId: String, private val severity:String)

    /**
     * Returns null for an empty set; a single alert supplies both the severity and the candidate
     * icon directly.
     */
    val icon:AlertIcon? get() {
        if (alerts.isEmpty()) return null

        val s:String
        val selected = if (alerts.size == 1) {
            val alert = alerts[0]
            s = alert.severity
            alert
        } else {
            // For several alerts, the loop tracks the highest severity seen in ss and the alert
            // holding it. A tie at that severity clears currentAlert so no single alert's icon is
            // used, and a later, higher severity sets one again. For severities moderate, severe,
            // severe the result is ss = "severe" with currentAlert null, so the icon comes from
            // WeatherSeverity.iconFor("severe").
            var currentAlert: WeatherAlert? = null
            s = run {
                var ss = "unknown"
                for (alert in alerts) {

                    // While ss is still "unknown", each alert replaces it without a comparison, so
                    // leading alerts of severity "unknown" never produce a tie.
                    if (ss == "unknown") {
                        ss = alert.severity
                        currentAlert = alert
                        continue
                    }

                    val result = WeatherSeverity.compareSeverityNames(
                        alert.severity, ss
                    )
                    when {
                        result == 0 -> {
                            currentAlert = null
                        }
                        result > 0 -> {
                            ss = alert.severity
                            currentAlert = alert
                        }
                    }
                }
                ss
            }
            currentAlert
        }

        /**
         * Falls back to the severity icon when no single alert was selected or the selected alert
         * has no accepted icon.
         */
        var iconId = (selected?.iconKey) ?: WeatherSeverity.iconFor(s)
        /**
         * Any severity that compareSeverityNames ranks at or below "minor" gets "info_outline",
         * overriding even an alert's own icon. A single minor alert with an icon therefore still
         * shows "info_outline".
         */
        iconId = if (WeatherSeverity.compareSeverityNames(s, "minor") <= 0) {
            "info_outline"
        } else iconId

        return AlertIcon(iconId, s)
    }

    val highestSeverity:String get() {
        App.getThreadController().checkThread()
        // Starting at "unknown" means the result stays "unknown" when every alert is expired,
        // read, or not ranked above it.
        var highest = "unknown"
        for (alert in alerts) {
            // Expiry is checked again here because fromJson filtered out only the alerts already
            // expired at parse time. isExpired throws if both expiry times are NaN.
            if (alert.isExpired()) continue
            val info = WeatherManager.providerSettings.getAlert(alert.id)

            // Alerts whose provider-settings entry reports them as read cannot raise the result.
            if (info != null && info.getRead()) continue

            if (WeatherSeverity.compareSeverityNames(alert.severity, highest) > 0) {
                highest = alert.severity
            }
        }
        return highest
    }


    /**
     * Joins each alert's toString with newlines, with no trailing newline.
     */
    override fun toString(): String {
        if (alerts.isEmpty()) {
            return "No alerts"
        }
        var text = ""
        for (alert in alerts) {
            if (text != "") text += "\n"
            text += alert
        }
        return text
    }

    companion object {
        fun fromJson(locationId:String, json: JsonObject?): WeatherAlertSet? {
            if (json == null) {
                return null
            }
            val alertSet = WeatherAlertSet(locationId)

            // Handle Area
            JsonUtil.getJsonObject(json, "area")?.let { areaObj ->
                alertSet.area = JsonUtil.getString(areaObj, "name")?.let { AlertRegion(it)}
            }

            // Alerts
            val alertsArray = JsonUtil.getJsonArray(json, "alerts") ?: run {
                // A missing alerts array is reported, while an empty one returns null on the next
                // line without a report.
                CrashReporter.recordException(IllegalStateException("alerts missing"))
                return null
            }
            if (alertsArray.size == 0) return null
            // Parse provider info (required)
            val providerObj = JsonUtil.getJsonObject(json, "provider") ?: run {
                CrashReporter.recordException(IllegalStateException("provider missing"))
                return null
            }
            // Provider id and name are required, and a missing one is reported and rejects the
            // whole set; url may be null.
            alertSet.provider = AlertProvider(
                id = JsonUtil.getString(providerObj, "id") ?: run {
                    CrashReporter.recordException(IllegalStateException("Provider id missing"))
                    return null
                },
                name = JsonUtil.getString(providerObj, "name") ?: run {
                    CrashReporter.recordException(IllegalStateException("Provider name missing"))
                    return null
                },
                url = JsonUtil.getString(providerObj, "url")
            )

            // Parse each alert or report broken ones
            val alerts = mutableListOf<WeatherAlert>()
            for (alertName in alertsArray) {
                // Each entry must be a JSON object, or the cast throws ClassCastException. Entries
                // that WeatherAlert.fromJson rejects are skipped here without a further report,
                // since every null it returns follows its own crash report.
                val result = WeatherAlert.fromJson(locationId, alertName as JsonObject)
                if (result != null) {
                    // skip expired
                    if (!result.isExpired()) alerts.add(result)
                }
            }
            // A set whose alerts all failed or had already expired comes back as null rather than
            // empty, so fromJson never returns a set without alerts.
            if (alerts.isEmpty()) return null
            alertSet.alerts = alerts
            // sortedWith is stable, so alerts tied on both severity and onset keep their array
            // order.
            alertSet.sortedAlerts = alerts.sortedWith(WeatherAlert.severityComparator)
            return alertSet
        }

        /**
         * Built at most once, on first access; the lazy delegate also caches a null result from a
         * failed parse.
         */
        private val sampleJson : JsonObject? by lazy { buildSampleJson() }

        private fun buildSampleJson(): JsonObject? {
            val alertText = "{\n" +
                "    \"provider\": {\n" +
                "        \"name\": \"Deutscher Wetterdienst, Deutscher Wetterdienst, Deutscher Wetterdienst, Deutscher Wetterdienst\",\n" +
                "        \"id\": \"owm\",\n" +
                "        \"url\": null\n" +
                "    },\n" +
                "    \"alerts\": [\n" +
                "        {\n" +
                "            \"ends\": \"2024-12-25T14:00:00Z\",\n" +
                "            \"icon\": null,\n" +
                "            \"summary\": \"Es treten Stur" +
                "mb\u00f6en mit Geschwindigkeiten um 80km/h (22 m/s, 44 kn, Bft 9) anfangs aus westlicher, sp\u00e4ter aus nordwestlicher Richtung auf." +
                " In exponierten Lagen muss mit schweren Sturmb\u00f6en bis 95 km/h (26 m/s, 51 kn, Bft 10) gerechnet werden.\",\n" +
                "            \"onset\": \"2024-12-19T23:00:00Z\",\n" +
                "            \"severity\": \"moderate\",\n" +
                "            \"title\": \"STURMB\u00d6EN\",\n" +
                "            \"id\": \"2.49.0.0.276.0.DWD.PVW.1734631320000.e8ae0fbb-32f2-435f-b46d-0b5d8e3095cb.MUL:DE052:3b10473b24df3ac6a9d843eb90a4e951\",\n" +
                "            \"expires\": \"2024-12-28T14:00:00Z\",\n" +
                "            \"description\": \"Es treten Sturmb\u00f6en mit Geschwindigkeiten um 80km/h (22 m/s, 44 kn, Bft 9) anfangs aus westlicher," +
                " sp\u00e4ter aus nordwestlicher Richtung auf.\n            In exponierten Lagen muss mit schweren Sturmb\u00f6en bis 95 km/h (26 m/s, 51 kn, Bft 10) gerechnet werden.\",\n" +
                "            \"impacts\": null\n" +
                "        }\n" +
                "    ]\n" +
                "}" +
                "" +
                "    "
            // Parse errors are recorded and turned into null instead of propagating to the lazy
            // initializer.
            val element = try {
                JsonUtil.parse(alertText)
            } catch (error: Exception) {
                CrashReporter.recordException(error)
                null
            }

            // jsonObject throws if the parsed element is not a JSON object.
            return element?.jsonObject
        }
    }
}
