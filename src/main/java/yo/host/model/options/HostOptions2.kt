/*
 * Keeps the notification settings: six values stored under their own keys in this node, plus four
 * Flag children that each save one "enabled" boolean under their own name. Every setter,
 * Flag.isEnabled included, hands invalidateOnChange the old and new value before assigning.
 * doReadJson assigns through these setters, so loading JSON passes through invalidateOnChange just
 * as a change from the app does. WallpaperOptions reuses Flag for its own switches.
 */
package yo.host.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonUtil
import yo.core.options.OptionsNode

/**
 * The notification options: the ongoing (status bar) notification and its parts, and the alert
 * kinds the app may post. Each value is stored under its own key in the "notification" node.
 */
object HostOptions2 : OptionsNode("notification") {
    /**
     * One switchable kind of notification, stored as {"enabled": bool} under its own name.
     */
    class Flag(name: String, private val default: Boolean) : OptionsNode(name) {
        /**
         * Starts at the constructor's default, the same value doReadJson passes to getBoolean as
         * its fallback, so initial and loaded defaults agree.
         */
        var isEnabled = default
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }

        override fun doReadJson(json: JsonObject?) {
            isEnabled = JsonUtil.getBoolean(json, "enabled", default)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonUtil.setBoolean(parent, "enabled", isEnabled)
        }
    }

    @JvmStatic
    var isShowOngoing = true
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    @JvmStatic
    var isShowOnLockScreen = true
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    @JvmStatic
    var isShowForecast = true
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    @JvmStatic
    var isLandscapeNotification = true
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    @JvmStatic
    var theme = "default"
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    /**
     * Set while the system or the channel blocks the temperature notification.
     */
    @JvmStatic
    var isTemperatureNotificationMissing = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    @JvmField
    val temperatureInStatusBar = Flag("temperatureInStatusBar", true)
    val alerts = Flag("alerts", true)
    val umbrella = Flag("umbrella", true)
    val temperatureLeap = Flag("temperatureLeap", true)

    /**
     * The flags are declared above, so they are already constructed here; children are added in
     * this order.
     */
    init {
        addChild(temperatureInStatusBar)
        addChild(alerts)
        addChild(umbrella)
        addChild(temperatureLeap)
    }

    override fun doReadJson(json: JsonObject?) {
        isShowOngoing = JsonUtil.getBoolean(json, "show", true)
        isShowOnLockScreen = JsonUtil.getBoolean(json, "showOnLockScreen", true)
        isShowForecast = JsonUtil.getBoolean(json, "showForecast", true)
        isLandscapeNotification = JsonUtil.getBoolean(json, "landscape", true)
        // getString can give null, and the elvis falls back to "default", the same value the theme
        // starts with.
        theme = JsonUtil.getString(json, "theme") ?: "default"
        // Stored like the other values, so the last recorded blocked state is read back on load.
        isTemperatureNotificationMissing = JsonUtil.getBoolean(json, "temperatureNotificationMissing", false)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonUtil.setBoolean(parent, "show", isShowOngoing)
        JsonUtil.setBoolean(parent, "showOnLockScreen", isShowOnLockScreen)
        JsonUtil.setBoolean(parent, "showForecast", isShowForecast)
        JsonUtil.setBoolean(parent, "landscape", isLandscapeNotification)
        JsonUtil.setString(parent, "theme", theme)
        JsonUtil.setBoolean(parent, "temperatureNotificationMissing", isTemperatureNotificationMissing)
    }
}
