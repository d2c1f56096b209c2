/*
 * Keeps alert infos keyed by id and saves them as an "alerts" JSON array, which load reads back.
 * The store subscribes to each info's changeEvent, so any read or notified change marks it dirty.
 * flush drops expired alerts and then fires changeEvent once if anything changed since the last
 * flush.
 */
package yo.core.weather

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.event.UnitSignal
import rs.core.json.JsonUtil
import yo.core.weather.alert.WeatherAlert

class WeatherAlertStore {
    private var dirty = false

    private fun markDirty() {
        dirty = true
    }

    var alerts: MutableMap<String, WeatherAlertInfo> = LinkedHashMap()
        private set
    var changeEvent = UnitSignal()

    private fun onInfoChange(info: WeatherAlertInfo) {
        markDirty()
    }

    private fun removeExpired() {
        // Iterates over a copy of the keys so entries can be removed during the loop; removals
        // here do not mark the store dirty.
        for (id in alerts.keys.toSet()) {
            val alert = alerts[id]
            if (alert == null || !alert.isExpired) continue
            alert.changeEvent.unsubscribe(::onInfoChange)
            alerts.remove(id)
        }
    }

    fun flush() {
        removeExpired()
        if (dirty) {
            dirty = false
            changeEvent.fire()
        }
    }

    fun getAlert(id: String): WeatherAlertInfo? {
        return alerts.get(id)
    }

    /**
     * Replaces the whole map; entries for which fromJson returns null are skipped, and a missing
     * array yields an empty store.
     */
    fun load(element: JsonElement?) {
        val array = JsonUtil.getArray(element, "alerts")
        val map = LinkedHashMap<String, WeatherAlertInfo>()
        if (array != null) {
            for (item in array) {
                val info = WeatherAlertInfo.fromJson(item as JsonObject)
                if (info != null) {
                    map.put(info.id, info)
                    info.changeEvent.subscribe(::onInfoChange)
                }
            }
        }
        alerts = map
    }

    /**
     * A new alert expires 24 h (86400000 ms) after the alert's effective expiry; adding one does
     * not mark the store dirty.
     */
    fun getOrAddAlert(alert: WeatherAlert): WeatherAlertInfo {
        var info = alerts.get(alert.id)
        if (info == null) {
            info = WeatherAlertInfo(alert.id, alert.effectiveExpires + 24L * 60 * 60 * 1000)
            info.changeEvent.subscribe(::onInfoChange)
            alerts.put(alert.id, info)
        }
        return info
    }

    /**
     * Writes entries in the map's insertion order.
     */
    fun save(parent: MutableMap<String, JsonElement>) {
        val array = ArrayList<JsonElement>()
        for ((_, value) in alerts.entries) {
            val map = LinkedHashMap<String, JsonElement>()
            value.writeJson(map)
            array.add(JsonObject(map))
        }
        JsonUtil.setElement(parent, "alerts", JsonArray(array))
    }
}
