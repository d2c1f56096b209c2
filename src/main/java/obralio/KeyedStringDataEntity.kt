/*
 * Writes an optional string under a key chosen by the caller, after the base error and source;
 * when the string is null only the base fields are written.
 */
package obralio

import kotlinx.serialization.json.JsonElement
import rs.core.json.JsonUtil

class KeyedStringDataEntity(private var value:String?, private val keyName:String):ObraLioEntity() {

    override fun writeTo(map: MutableMap<String, JsonElement>) {
        super.writeTo(map)
        val key = value
        if (key != null) {
            require(key != null) { "NOT implemented: $value" }
            JsonUtil.putString(map, keyName, key)
        }
    }
}
