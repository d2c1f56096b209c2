/*
 * Parsing goes through one shared lenient Json instance. Every read funnels through getElement,
 * which treats a non-object, a missing key and a JSON null alike, then narrows by type with as?
 * casts or the kotlinx OrNull accessors, so a wrong type never throws. Every write ends in
 * putValue on a plain MutableMap, and obtainMap builds nested children in the parent. The many
 * alias names forward unchanged to one implementation each.
 */
package rs.core.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Reads fields of parsed JSON (kotlinx JsonElement) and writes fields into the mutable maps that
 * become JsonObjects. A read of a missing key, a null element or a value of another type gives
 * null or the default; a write of a null value removes the key.
 */
object JsonUtil {
    /**
     * isLenient lets parse accept some malformed text, such as unquoted keys and strings, instead
     * of failing.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    // Parsing and printing.

    /** Throws SerializationException for text that is not JSON. */
    @JvmStatic fun parse(text: String): JsonElement = json.parseToJsonElement(text)

    /** Null for null or unreadable text. */
    @JvmStatic
    fun parseElement(text: String?): JsonElement? = if (text == null) null else try {
        // kotlinx's SerializationException extends IllegalArgumentException, so this catch covers
        // malformed text.
        parse(text)
    } catch (e: IllegalArgumentException) {
        null
    }

    /**
     * A JSON array or primitive gives null here, as does bad text.
     */
    @JvmStatic fun parseObject(text: String?): JsonObject? = parseElement(text) as? JsonObject

    /**
     * A new mutable copy, so edits do not touch the parsed object.
     */
    @JvmStatic fun parseMap(text: String?): MutableMap<String, JsonElement>? = parseObject(text)?.toMutableMap()

    /**
     * A null element prints as the text null, so the result is never empty.
     */
    @JvmStatic fun toJsonString(element: JsonElement?): String = (element ?: JsonNull).toString()
    @JvmStatic fun stringify(element: JsonElement?): String = toJsonString(element)
    @JvmStatic fun toJson(element: JsonElement?): String = toJsonString(element)

    // Reading.

    @JvmStatic fun getElement(obj: JsonElement?, key: String): JsonElement? = (obj as? JsonObject)?.get(key)?.takeIf { it !is JsonNull }
    /**
     * Same result as getElement; the other alias names below forward in the same way.
     */
    @JvmStatic fun getJsonElement(obj: JsonElement?, key: String) = getElement(obj, key)
    @JvmStatic fun findElement(obj: JsonElement?, key: String) = getElement(obj, key)

    /**
     * A key holding JSON null counts as absent.
     */
    @JvmStatic fun hasKey(obj: JsonElement?, key: String): Boolean = getElement(obj, key) != null
    /**
     * An array or primitive never counts as non-empty.
     */
    @JvmStatic fun isNotEmpty(obj: JsonElement?): Boolean = obj is JsonObject && obj.isNotEmpty()

    /**
     * A key holding another type gives null rather than an error.
     */
    @JvmStatic fun getObject(obj: JsonElement?, key: String): JsonObject? = getElement(obj, key) as? JsonObject
    @JvmStatic fun getJsonObject(obj: JsonElement?, key: String) = getObject(obj, key)
    @JvmStatic fun findObject(obj: JsonElement?, key: String) = getObject(obj, key)
    @JvmStatic fun findJsonObject(obj: JsonElement?, key: String) = getObject(obj, key)

    @JvmStatic fun getArray(obj: JsonElement?, key: String): JsonArray? = getElement(obj, key) as? JsonArray
    @JvmStatic fun getJsonArray(obj: JsonElement?, key: String) = getArray(obj, key)
    @JvmStatic fun findArray(obj: JsonElement?, key: String) = getArray(obj, key)

    /**
     * Every scalar getter reads through here, so an object or array under key reads as missing.
     */
    private fun primitive(obj: JsonElement?, key: String): JsonPrimitive? = getElement(obj, key) as? JsonPrimitive

    /**
     * content is the raw text of any primitive, so a number 5 reads as "5" and true as "true".
     */
    @JvmStatic fun getString(obj: JsonElement?, key: String): String? = primitive(obj, key)?.content
    @JvmStatic fun getString(obj: JsonElement?, key: String, default: String): String = getString(obj, key) ?: default
    @JvmStatic fun getStringOrDefault(obj: JsonElement?, key: String, default: String) = getString(obj, key, default)
    @JvmStatic fun getStringOrNull(obj: JsonElement?, key: String) = getString(obj, key)
    @JvmStatic fun findString(obj: JsonElement?, key: String) = getString(obj, key)

    /**
     * Null when the primitive's content is not a boolean, so getBoolean then falls back to its
     * default.
     */
    @JvmStatic fun getBooleanOrNull(obj: JsonElement?, key: String): Boolean? = primitive(obj, key)?.booleanOrNull
    @JvmStatic @JvmOverloads
    fun getBoolean(obj: JsonElement?, key: String, default: Boolean = false): Boolean = getBooleanOrNull(obj, key) ?: default

    /**
     * intOrNull parses the content, so a quoted "12" reads as 12, while 12.5 or a value past Int
     * range gives the default.
     */
    @JvmStatic @JvmOverloads
    fun getInt(obj: JsonElement?, key: String, default: Int = 0): Int = primitive(obj, key)?.intOrNull ?: default

    @JvmStatic @JvmOverloads
    fun getLong(obj: JsonElement?, key: String, default: Long = 0L): Long = primitive(obj, key)?.longOrNull ?: default

    /**
     * Defaults to NaN rather than zero, so callers tell a missing value by isNaN; getDouble below
     * does the same.
     */
    @JvmStatic @JvmOverloads
    fun getFloat(obj: JsonElement?, key: String, default: Float = Float.NaN): Float = primitive(obj, key)?.floatOrNull ?: default
    @JvmStatic fun findFloat(obj: JsonElement?, key: String) = getFloat(obj, key)

    @JvmStatic @JvmOverloads
    fun getDouble(obj: JsonElement?, key: String, default: Double = Double.NaN): Double = primitive(obj, key)?.doubleOrNull ?: default

    // Writing.

    /** The child map under key, made and stored there when missing. */
    @JvmStatic
    fun obtainMap(parent: MutableMap<String, JsonElement>, key: String): MutableMap<String, JsonElement> {
        // An existing child object is copied into a new mutable map, since a JsonObject cannot be
        // written; anything else under key is replaced by an empty map.
        val map = (parent[key] as? JsonObject)?.toMutableMap() ?: LinkedHashMap()
        // Stored at once, so the key exists even if the caller adds nothing.
        parent[key] = JsonObject(map)
        // The very map just wrapped and stored under key, for the caller to fill.
        return map
    }

    @JvmStatic
    fun putValue(map: MutableMap<String, JsonElement>, key: String, value: JsonElement?) {
        // Null removes instead of storing JsonNull; readers see both as missing.
        if (value == null) map.remove(key) else map[key] = value
    }

    /**
     * Aliases of putValue, typed for their callers.
     */
    @JvmStatic fun putElement(map: MutableMap<String, JsonElement>, key: String, value: JsonElement?) = putValue(map, key, value)
    @JvmStatic fun setElement(map: MutableMap<String, JsonElement>, key: String, value: JsonElement?) = putValue(map, key, value)
    @JvmStatic fun putObject(map: MutableMap<String, JsonElement>, key: String, value: JsonElement?) = putValue(map, key, value)
    @JvmStatic fun putArray(map: MutableMap<String, JsonElement>, key: String, value: JsonArray?) = putValue(map, key, value)

    /**
     * A null string removes the key; any other is stored as a JSON string and quoted when printed.
     */
    @JvmStatic fun putString(map: MutableMap<String, JsonElement>, key: String, value: String?) = putValue(map, key, value?.let { JsonPrimitive(it) })
    @JvmStatic fun setString(map: MutableMap<String, JsonElement>, key: String, value: String?) = putString(map, key, value)
    @JvmStatic fun put(map: MutableMap<String, JsonElement>, key: String, value: String?) = putString(map, key, value)

    /**
     * A primitive value never removes the key, so zero and false are stored too.
     */
    @JvmStatic fun setBoolean(map: MutableMap<String, JsonElement>, key: String, value: Boolean) = putValue(map, key, JsonPrimitive(value))
    @JvmStatic fun setInt(map: MutableMap<String, JsonElement>, key: String, value: Int) = putValue(map, key, JsonPrimitive(value))
    @JvmStatic fun putInt(map: MutableMap<String, JsonElement>, key: String, value: Int) = setInt(map, key, value)
    @JvmStatic fun setLong(map: MutableMap<String, JsonElement>, key: String, value: Long) = putValue(map, key, JsonPrimitive(value))
    @JvmStatic fun setFloat(map: MutableMap<String, JsonElement>, key: String, value: Float) = putValue(map, key, JsonPrimitive(value))
    @JvmStatic fun putFloat(map: MutableMap<String, JsonElement>, key: String, value: Float) = setFloat(map, key, value)

    /** Stores the value only when it differs from the default, which readers fall back to. */
    @JvmStatic
    fun setBooleanWithDefault(map: MutableMap<String, JsonElement>, key: String, value: Boolean, default: Boolean) {
        // E.g. value false with default false removes the key, and getBoolean(map, key, false)
        // still reads false.
        if (value == default) map.remove(key) else setBoolean(map, key, value)
    }

    @JvmStatic
    fun putBoolean(map: MutableMap<String, JsonElement>, key: String, value: Boolean, default: Boolean) = setBooleanWithDefault(map, key, value, default)

    @JvmStatic
    fun setIntWithDefault(map: MutableMap<String, JsonElement>, key: String, value: Int, default: Int) {
        // E.g. 0 with default 0 removes the key, and getInt's own default 0 reads it back.
        if (value == default) map.remove(key) else setInt(map, key, value)
    }
}
