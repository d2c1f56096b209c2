/*
 * Holds the debug menu's switches as one options node, each a property whose setter hands its old
 * and new value to invalidateOnChange before storing. doReadJson loads every switch through those
 * setters, with a default for each missing key, and doWriteJson writes them back under the same
 * keys. The parallax panel flag lives in a plain nested class but is stored flat in this node's
 * JSON.
 */
package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonUtil
import yo.core.options.OptionsNode

/**
 * The debug menu's switches. Written under "debug", beside DebugOptions2's values.
 */
object DebugOptions : OptionsNode("debug") {
    /**
     * The JVM name keeps this getter from clashing with the isDebugMode() function below, which
     * has the same JVM signature.
     */
    @get:JvmName("isDebugModeValue")
    var isDebugMode = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    var isSplashAdsDisabled = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    var isNanoMonitorVisible = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    var isLandscapesLockingDisabled = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    var isPanelVisible = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    var isVisibilityVisible = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    /**
     * A missing key reads back as null.
     */
    var mapServerName: String? = null
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    var minHoursToFillScreen = 0
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    fun isDebugMode(): Boolean = isDebugMode

    /**
     * The parallax debug panel.
     */
    @JvmField
    val parallax = Parallax()

    class Parallax {
        // Parallax is not an options node, so a change invalidates DebugOptions itself, and only
        // when the value really differs.
        var isPanelVisible = false
            set(value) {
                if (field != value) DebugOptions.invalidate()
                field = value
            }
    }

    override fun doReadJson(json: JsonObject?) {
        isDebugMode = JsonUtil.getBoolean(json, "debugMode", false)
        isSplashAdsDisabled = JsonUtil.getBoolean(json, "splashAdsDisabled", false)
        isNanoMonitorVisible = JsonUtil.getBoolean(json, "nanoMonitorVisible", false)
        isLandscapesLockingDisabled = JsonUtil.getBoolean(json, "landscapesLockingDisabled", false)
        isPanelVisible = JsonUtil.getBoolean(json, "panelVisible", false)
        isVisibilityVisible = JsonUtil.getBoolean(json, "visibilityVisible", false)
        // Read into the nested class but kept under this node's own key, not under a child node.
        parallax.isPanelVisible = JsonUtil.getBoolean(json, "parallaxPanelVisible", false)
        mapServerName = JsonUtil.getString(json, "mapServerName")
        minHoursToFillScreen = JsonUtil.getInt(json, "minHoursToFillScreen", 0)
    }

    /**
     * Each default here matches the one doReadJson uses for the same key, so a value written and
     * read back comes out unchanged.
     */
    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonUtil.setBooleanWithDefault(parent, "debugMode", isDebugMode, false)
        JsonUtil.setBooleanWithDefault(parent, "splashAdsDisabled", isSplashAdsDisabled, false)
        JsonUtil.setBooleanWithDefault(parent, "nanoMonitorVisible", isNanoMonitorVisible, false)
        JsonUtil.setBooleanWithDefault(parent, "landscapesLockingDisabled", isLandscapesLockingDisabled, false)
        JsonUtil.setBooleanWithDefault(parent, "panelVisible", isPanelVisible, false)
        JsonUtil.setBooleanWithDefault(parent, "visibilityVisible", isVisibilityVisible, false)
        JsonUtil.setBooleanWithDefault(parent, "parallaxPanelVisible", parallax.isPanelVisible, false)
        JsonUtil.putString(parent, "mapServerName", mapServerName)
        JsonUtil.setIntWithDefault(parent, "minHoursToFillScreen", minHoursToFillScreen, 0)
    }
}
