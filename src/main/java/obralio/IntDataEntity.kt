/*
 * Holds one integer reading on top of ObraLioEntity and uses 0 when the value is absent or can't
 * be parsed. Unlike the float entity, setting value leaves the error alone, and isProvided comes
 * from the base class, so whether value is written depends only on the error.
 */
package obralio

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonUtil

class IntDataEntity:ObraLioEntity() {
    var value: Int = 0

    override fun reset() {
        value = 0
        super.reset()
    }

    override fun writeTo(map: MutableMap<String, JsonElement>) {
        super.writeTo(map)
        // After reset the error is notProvided, so the value is left out.
        if (isProvided()) {
            JsonUtil.putInt(map, "value", value)
        }
    }

    override fun readFrom(json: JsonObject?) {
        super.readFrom(json)
        if (json == null) {
            value = 0
            return
        }
        val valueText = JsonUtil.getString(json, "value")
        if (valueText == null) {
            value = 0
            return
        }
        try {
            // The value is read as text and parsed, so text such as "12.5" throws and falls back
            // to 0.
            value = valueText.toInt()
        }
        catch (e: NumberFormatException) {
            value = 0
        }
    }

    fun assign(p: IntDataEntity) = copyFrom(p)

    fun copyFrom(p:IntDataEntity) {
        this.value = p.value
        super.error = p.error
        super.source = p.source
    }

    override fun toString(): String {
        return if (super.error == null) value.toFloat().toString() else "" + value + ", error  " + super.error.toString()
    }
}
