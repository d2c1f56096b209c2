/*
 * Holds the live wallpaper's settings: five booleans in private fields behind get/set pairs, and
 * four child nodes, namely two HostOptions2.Flag switches, a weather-visibility node and a
 * SoundNode for volume. Setters hand invalidateOnChange the old and new value first, but
 * doReadJson assigns the five fields directly, so loading skips it for them. For each of the five,
 * the initializer, the doReadJson fallback and the default given to setBooleanWithDefault are the
 * same value.
 */
package yo.host.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonUtil
import yo.core.options.OptionsNode

/**
 * The live wallpaper's settings, as its settings screen sets them. fullScreen enabled keeps the
 * mirror under the horizon (the "Full Screen" switch shows it inverted).
 */
object WallpaperOptions : OptionsNode("wallpaper") {
    /**
     * Stores one "visible" boolean; the initializer and the read fallback are both true.
     */
    class WeatherNode : OptionsNode("weather") {
        var isVisible = true
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }

        override fun doReadJson(json: JsonObject?) {
            isVisible = JsonUtil.getBoolean(json, "visible", true)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonUtil.setBoolean(parent, "visible", isVisible)
        }
    }

    val parallax = HostOptions2.Flag("parallax", true)
    val fullScreen = HostOptions2.Flag("fullScreen", true)
    val weather = WeatherNode()
    /**
     * A separate SoundNode instance, so the wallpaper's volume is stored and changed apart from
     * the screensaver's, though both use the key "volume".
     */
    val sound = DreamOptions.SoundNode()

    private var animationsEnabled = true
    private var darkGlass = false
    private var darkStatusBarBackground = false
    private var centered = false
    private var fixPosition = false

    fun isAnimationsEnabled(): Boolean = animationsEnabled

    fun setAnimationsEnabled(value: Boolean) {
        invalidateOnChange(animationsEnabled, value)
        animationsEnabled = value
    }

    fun isDarkGlass(): Boolean = darkGlass

    fun setDarkGlass(value: Boolean) {
        invalidateOnChange(darkGlass, value)
        darkGlass = value
    }

    fun isDarkStatusBarBackground(): Boolean = darkStatusBarBackground

    fun setDarkStatusBarBackground(value: Boolean) {
        invalidateOnChange(darkStatusBarBackground, value)
        darkStatusBarBackground = value
    }

    /**
     * The landscape's pivot is the start of the scroll span.
     */
    fun isCentered(): Boolean = centered

    fun setCentered(value: Boolean) {
        invalidateOnChange(centered, value)
        centered = value
    }

    /**
     * The home screen's scrolling does not move the landscape.
     */
    fun isFixPosition(): Boolean = fixPosition

    fun setFixPosition(value: Boolean) {
        invalidateOnChange(fixPosition, value)
        fixPosition = value
    }

    /**
     * All four children are declared above, so they exist when added here, in this order.
     */
    init {
        addChild(parallax)
        addChild(fullScreen)
        addChild(weather)
        addChild(sound)
    }

    override fun doReadJson(json: JsonObject?) {
        // The key "animations" differs from the field name; doWriteJson uses the same key, so a
        // change to one must be made in both.
        animationsEnabled = JsonUtil.getBoolean(json, "animations", true)
        darkGlass = JsonUtil.getBoolean(json, "darkGlass", false)
        darkStatusBarBackground = JsonUtil.getBoolean(json, "darkStatusBarBackground", false)
        centered = JsonUtil.getBoolean(json, "centered", false)
        fixPosition = JsonUtil.getBoolean(json, "fixPosition", false)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonUtil.setBooleanWithDefault(parent, "animations", animationsEnabled, true)
        JsonUtil.setBooleanWithDefault(parent, "darkGlass", darkGlass, false)
        JsonUtil.setBooleanWithDefault(parent, "darkStatusBarBackground", darkStatusBarBackground, false)
        JsonUtil.setBooleanWithDefault(parent, "centered", centered, false)
        JsonUtil.setBooleanWithDefault(parent, "fixPosition", fixPosition, false)
    }
}
