/*
 * Base state for the data entities: an error code and a source, where the error "notProvided"
 * marks an absent value. Subclasses call super first in readFrom and writeTo and then add their
 * own value. toJsonObject runs writeTo into an ordered map and returns null when nothing was
 * written.
 */
package obralio

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonUtil

abstract class ObraLioEntity {

    var error: String? = null

    var source: String? = null

    open fun reset() {
        error = "notProvided"
        source = null
    }

    open fun isProvided(): Boolean = error != "notProvided"

    open fun writeTo(map: MutableMap<String, JsonElement>) {
        // Error and source are written only for a real error, so a plain or absent entity adds
        // nothing here.
        if (error == null || error == "notProvided") return
        JsonUtil.putString(map, "error", error)
        JsonUtil.putString(map, "source", source)
    }

    open fun readFrom(json: JsonObject?) {
        if (json == null) {
            error = "notProvided"
            source = null
            return
        }
        // A missing error key gives null, which means no error.
        error = JsonUtil.getString(json, "error") ?: null
        source = JsonUtil.getString(json, "source")
    }

    fun copyFrom(p: ObraLioEntity) {
        error = p.error
        source = p.source
    }

    override fun toString(): String {
        return "ObraLioEntity"
    }

    // The forms the weather model calls these by.

    fun readJson(json: JsonObject?) = readFrom(json)

    fun writeJson(): JsonObject? = toJsonObject()

    fun clear() = reset()

    fun hasValue(): Boolean = isProvided()

    fun toJsonObject(): JsonObject? {
        val json = kotlin.collections.LinkedHashMap<String, JsonElement>()
        writeTo(json)
        return if (json.isEmpty()) null else JsonObject(json)
    }
}
