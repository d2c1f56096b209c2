/*
 * Holds one nullable string reading, where null means absent, and isProvided tests the value
 * rather than the error. As in the float entity, the value setter clears the error, so reset sets
 * the value before super.reset and copyFrom assigns the error after the value.
 */
package obralio

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonUtil

open class StringDataEntity:ObraLioEntity() {

    var value:String? = null
    set(v) {
        field = v
        super.error = null
    }

    override fun reset() {
        // This runs before super.reset so that the setter doesn't wipe out the notProvided error
        // that reset sets.
        value = null
        super.reset()
    }

    override fun writeTo(map: MutableMap<String, JsonElement>) {
        super.writeTo(map)
        JsonUtil.putString(map, "value", value)
    }

    /**
     * A value set while the error is notProvided still counts as provided, because only null is
     * checked here.
     */
    override fun isProvided(): Boolean = value != null

    override fun readFrom(json: JsonObject?) {
        super.readFrom(json)
        // The value setter nulls the error that super.readFrom just read, so the read error is put
        // back afterwards.
        val readError = super.error
        value = if (json == null) null else JsonUtil.getString(json, "value")
        super.error = readError
    }

    fun assign(p: StringDataEntity) = copyFrom(p)

    fun copyFrom(p:StringDataEntity) {
        value = p.value
        super.error = p.error
        super.source = p.source
    }

    override fun toString(): String {
        return value ?: "null"
    }
}
