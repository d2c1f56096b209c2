/*
 * Keeps the egg hunt's state as an opaque JSON string under "state", and whether the welcome was
 * seen; both hand old and new value to invalidateOnChange before storing.
 */
package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonUtil
import yo.core.options.OptionsNode

/**
 * The egg hunt: its state as the landscape's egg hunt model writes it, and whether its welcome
 * was shown.
 */
object EggHuntOptions : OptionsNode("eggHunt") {
    var jsonString: String? = null
        private set

    var isWelcomeSeen = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    /**
     * The only way in from outside, since the property's setter is private; doReadJson uses it
     * too.
     */
    fun setJsonString(value: String?) {
        invalidateOnChange(jsonString, value)
        jsonString = value
    }

    override fun doReadJson(json: JsonObject?) {
        setJsonString(JsonUtil.getString(json, "state"))
        isWelcomeSeen = JsonUtil.getBoolean(json, "welcomeSeen", false)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonUtil.putString(parent, "state", jsonString)
        JsonUtil.setBooleanWithDefault(parent, "welcomeSeen", isWelcomeSeen, false)
    }
}
