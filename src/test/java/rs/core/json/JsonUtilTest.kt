/*
 * Checks JsonUtil's readers, defaults and writers on small literal JSON strings. Typed getters
 * read values and nested objects. Missing, null and mistyped keys give the caller's default or
 * null. Writers fill a mutable map, skip default-valued booleans, remove entries set to null, and
 * print keys in insertion order.
 */
package rs.core.json

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class JsonUtilTest {
    @Test
    fun readsTypedValuesAndNestedObjects() {
        val json = JsonUtil.parse("""{"s":"text","n":5,"f":1.5,"b":true,"o":{"x":"y"},"a":[1,2],"z":null}""")

        assertEquals("text", JsonUtil.getString(json, "s"))
        assertEquals(5, JsonUtil.getInt(json, "n"))
        // The same number reads as both an Int and a Long.
        assertEquals(5L, JsonUtil.getLong(json, "n"))
        assertEquals(1.5f, JsonUtil.getFloat(json, "f"), 0f)
        assertTrue(JsonUtil.getBoolean(json, "b"))
        assertEquals("y", JsonUtil.getString(JsonUtil.getObject(json, "o"), "x"))
        assertEquals(2, JsonUtil.getArray(json, "a")?.size)
    }

    @Test
    fun missingNullAndMistypedValuesGiveTheDefault() {
        val json = JsonUtil.parse("""{"s":"text","z":null}""")

        assertNull(JsonUtil.getString(json, "missing"))
        assertNull(JsonUtil.getElement(json, "z"))
        // A string read with the int getter gives the passed default, -1.
        assertEquals(-1, JsonUtil.getInt(json, "s", -1))
        // Without a default, a missing float key gives NaN.
        assertTrue(JsonUtil.getFloat(json, "missing").isNaN())
        // A null object gives the default instead of failing.
        assertEquals("d", JsonUtil.getString(null, "s", "d"))
        // Malformed text gives null.
        assertNull(JsonUtil.parseElement("{not json"))
        // A key holding JSON null counts as absent for hasKey.
        assertFalse(JsonUtil.hasKey(json, "z"))
    }

    @Test
    fun writesIntoMapsThatPrintAndReadBack() {
        val map = LinkedHashMap<String, JsonElement>()
        JsonUtil.setString(map, "s", "v")
        JsonUtil.setInt(map, "n", 3)
        // "on" equals its default true, so it is not written; "off" differs from its default and
        // is.
        JsonUtil.setBooleanWithDefault(map, "on", true, true)
        JsonUtil.setBooleanWithDefault(map, "off", false, true)
        // obtainMap creates the nested map under "child" for the write.
        JsonUtil.setString(JsonUtil.obtainMap(map, "child"), "k", "w")
        JsonUtil.setString(map, "gone", "x")
        // Setting null removes "gone" from the map.
        JsonUtil.setString(map, "gone", null)

        val text = JsonUtil.toJsonString(JsonObject(map))
        // Keys print in insertion order, since the map is a LinkedHashMap.
        assertEquals("""{"s":"v","n":3,"off":false,"child":{"k":"w"}}""", text)
        assertEquals("w", JsonUtil.getString(JsonUtil.getObject(JsonUtil.parse(text), "child"), "k"))
    }
}
