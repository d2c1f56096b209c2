/*
 * Keeps the sound volume, default 1, in a "sound" node; the setter hands old and new value to
 * invalidateOnChange.
 */
package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonUtil
import yo.core.options.OptionsNode

/**
 * The sound volume, 0 to 1.
 */
object SoundOptions : OptionsNode("sound") {
    var volume = 1f
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    override fun doReadJson(json: JsonObject?) {
        volume = JsonUtil.getFloat(json, "volume", 1f)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        // Always written, even at the default 1, unlike the default-checked writes of the other
        // nodes.
        JsonUtil.setFloat(parent, "volume", volume)
    }
}
