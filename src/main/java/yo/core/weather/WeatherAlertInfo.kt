/*
 * Records whether one weather alert has been read and whether the user was notified, together with
 * the alert's expiry time, and writes them to and reads them from JSON. Each setter that really
 * changes a flag marks the info changed and fires changeEvent at once through fireChange; setting
 * the same value does nothing.
 */
package yo.core.weather

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.event.FunctionSignal
import rs.core.json.JsonUtil
import rs.core.service.CrashReporter
import rs.core.time.TimeUtil

class WeatherAlertInfo(val id: String, private val expiresGmt: Long) {
    private var changed = false
    private var read = false
    private var notified = false
    var changeEvent = FunctionSignal<WeatherAlertInfo>()

    private fun markChanged() {
        changed = true
    }

    /**
     * Clears the flag before firing, so a listener that calls fireChange again triggers no second
     * event.
     */
    fun fireChange() {
        if (changed) {
            changed = false
            changeEvent.fire(this)
        }
    }

    /**
     * Throws on a NaN expiry instead of treating it as expired, so a stored expiry must parse.
     */
    val isExpired: Boolean
        get() {
            if (TimeUtil.isNaN(expiresGmt)) {
                throw IllegalStateException("expirationGmt is NaN")
            }
            return TimeUtil.now() > expiresGmt
        }

    fun getNotified(): Boolean {
        return notified
    }

    fun getRead(): Boolean {
        return read
    }

    fun setNotified(value: Boolean) {
        if (notified == value) return
        notified = value
        markChanged()
        fireChange()
    }

    fun setRead(value: Boolean) {
        if (read == value) return
        read = value
        markChanged()
        fireChange()
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        JsonUtil.setString(map, "id", id)
        JsonUtil.setString(map, "expires", TimeUtil.formatGmt(expiresGmt))
        JsonUtil.setBoolean(map, "read", read)
        JsonUtil.setBoolean(map, "notified", notified)
    }

    companion object {

        /**
         * Returns null, after reporting the problem, when id or expires is missing. The setters
         * fire changeEvent for any restored flag that differs from false, but no one can be
         * subscribed yet, so no one hears it.
         */
        fun fromJson(json: JsonObject): WeatherAlertInfo? {
            val id = JsonUtil.getString(json, "id")
            if (id == null) {
                CrashReporter.recordException(IllegalStateException("id missing"))
                return null
            }
            val expires = JsonUtil.getString(json, "expires")
            if (expires == null) {
                CrashReporter.recordException(IllegalStateException("expires missing"))
                return null
            }
            val expirationGmt = TimeUtil.parseGmt(expires)
            val info = WeatherAlertInfo(id, expirationGmt)
            info.setRead(JsonUtil.getBoolean(json, "read"))
            info.setNotified(JsonUtil.getBoolean(json, "notified"))
            return info
        }
    }
}
