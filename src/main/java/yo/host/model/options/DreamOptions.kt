/*
 * Holds the screensaver's full-screen, night-mode and volume settings in one options node, with
 * the volume in a nested "sound" child, and maps them to and from JSON. Each setter hands
 * invalidateOnChange the old and new value before storing the new one. doReadJson assigns the two
 * private flags directly, so loading skips invalidateOnChange for them, while SoundNode's read
 * goes through the volume setter.
 */
package yo.host.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonUtil
import yo.core.options.OptionsNode

/**
 * The screensaver's settings: full screen, dimmed for the night, and its sound volume.
 */
object DreamOptions : OptionsNode("dream") {
    class SoundNode : OptionsNode("sound") {
        /**
         * 0 to 1.
         */
        var volume = 1f
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }

        override fun doReadJson(json: JsonObject?) {
            volume = JsonUtil.getFloat(json, "volume", 1f)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonUtil.setFloat(parent, "volume", volume)
        }
    }

    @JvmField
    val sound = SoundNode()

    private var fullScreen = true
    private var nightMode = false

    @JvmStatic
    fun isFullScreen(): Boolean = fullScreen

    @JvmStatic
    fun setFullScreen(value: Boolean) {
        invalidateOnChange(fullScreen, value)
        fullScreen = value
    }

    @JvmStatic
    fun isNightMode(): Boolean = nightMode

    @JvmStatic
    fun setNightMode(value: Boolean) {
        invalidateOnChange(nightMode, value)
        nightMode = value
    }

    /**
     * sound is declared above this block, and Kotlin runs property initializers and init blocks in
     * declaration order, so the node already exists when it is added.
     */
    init {
        addChild(sound)
    }

    override fun doReadJson(json: JsonObject?) {
        fullScreen = JsonUtil.getBoolean(json, "fullScreen", true)
        nightMode = JsonUtil.getBoolean(json, "nightMode", false)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonUtil.setBooleanWithDefault(parent, "fullScreen", fullScreen, true)
        JsonUtil.setBooleanWithDefault(parent, "nightMode", nightMode, false)
    }
}
