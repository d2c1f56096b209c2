/*
 * Holds two nullable debug strings in the "debug" options node, read from and written to JSON
 * under the same key names. Each setter requests an options save through invalidateOnChange, but
 * only when the new value differs from the old one.
 */
package yo.core.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonUtil

object DebugOptions2: OptionsNode("debug") {


    var yoserverName: String? = null
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }


    var locationServiceId: String? = null
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }


    override fun doReadJson(json: JsonObject?) {
        yoserverName = JsonUtil.getString(json, "yoserverName")
        locationServiceId = JsonUtil.getString(json, "locationServiceId")
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonUtil.putString(parent, "yoserverName", yoserverName)
        JsonUtil.putString(parent, "locationServiceId", locationServiceId)
    }
}
