/*
 * Holds one float reading on top of the error and source state of ObraLioEntity, and uses NaN to
 * mean unset. The value setter clears the error, so readFrom saves the error around the assignment
 * and lerpFrom clears it on purpose. writeTo adds the value after the base class's error and
 * source. lerpFrom blends this entity towards another one in place and does nothing when either
 * side is unset.
 */
package obralio

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonUtil

open class FloatDataEntity:ObraLioEntity() {
    /**
     * NaN means no value, and both isProvided and isUnset test for it.
     */
    var value: Float = Float.NaN
        set(v) {
            field = v
            super.error = null
        }

    override fun reset() {
        // This must run before super.reset, or the setter would wipe out the notProvided error
        // that reset sets.
        value = Float.NaN
        super.reset()
    }

    override fun writeTo(map: MutableMap<String, JsonElement>) {
        super.writeTo(map)
        JsonUtil.putFloat(map, "value", value)
    }

    override fun isProvided(): Boolean = !java.lang.Float.isNaN(value)

    override fun readFrom(json: JsonObject?) {
        super.readFrom(json)
        if (json == null) {
            value = Float.NaN
            super.error = "notProvided"
            return
        }
        val valueText = JsonUtil.getString(json, "value")
        if (valueText == null) {
            value = Float.NaN
            super.error = "notProvided"
            return
        }
        try {
            // The error is saved here because the value setter nulls the error that super.readFrom
            // has just read.
            val err = super.error
            value = valueText.toFloat()
            super.error = err
        }
        catch (e: NumberFormatException) {
            value = Float.NaN
        }
    }

    fun lerpFrom(n2: FloatDataEntity, fraction:Float) {
        val v1 = value
        val v2 = n2.value
        if (java.lang.Float.isNaN(v1) || java.lang.Float.isNaN(v2)) return
        val delta = v2 - v1
        // For example, v1 = 10, v2 = 20 and fraction 0.25 give 12.5; fraction is not clamped, so
        // 1.5 gives 25.
        val v = v1 + fraction * delta
        value = v
        super.error = null
    }

    fun isUnset() = java.lang.Float.isNaN(value)

    fun get(): Float = value

    fun assign(p: FloatDataEntity) = copyFrom(p)

    fun copyFrom(p:FloatDataEntity) {
        value = p.value
        super.error = p.error
        super.source = p.source
    }

    override fun toString(): String {
        return if (super.error == null) value.toString() else "" + value + ", error  " + super.error.toString()
    }
}
