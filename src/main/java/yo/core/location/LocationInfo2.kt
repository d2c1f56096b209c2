/*
 * Holds one weather station's id, name, type, coordinates and distance, and converts it to and
 * from a JSON map. The public setters and several readers call assertThread, so an instance built
 * with a ThreadHost is meant for that host's thread; fromJson builds one with a null host.
 * Incoming ids lose a leading "pws:" in the id setter, names lose leading PWS_ and MID_ in
 * fillFromJson, and the display id strips those same prefixes when read. The type defaults to
 * "metar" and alone decides isPwsOrMadis.
 */
package yo.core.location

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.astro.GeoPoint
import rs.core.json.JsonUtil
import rs.core.service.CrashReporter
import rs.core.thread.SealableNode
import rs.core.thread.ThreadHost
import java.util.Locale

class LocationInfo2 private constructor(t: ThreadHost?) : SealableNode(t) {
    /**
     * Any earlier value is cleared first. A leading "pws:" is cut, so "pws:abc" is stored as
     * "abc", while "x:pws:abc" stays whole because the prefix must sit at index 0.
     */
    var id: String? = null
        set(value) {
            assertThread()
            field = null
            if (value != null) {
                val i = value.indexOf("pws:")
                field = value
                if (i == 0) {
                    // drop the "pws:" prefix
                    field = value.substring(4)
                }
            }
        }

    var name: String? = null
        set(value) {
            assertThread()
            field = value
        }

    /**
     * Only "pws" and "madis" count for isPwsOrMadis; fillFromJson falls back to "metar" when the
     * JSON has no type.
     */
    private var type: String? = "metar"
    var location: GeoPoint? = null
        set(value) {
            assertThread()
            field = value
        }
    var distance = Float.NaN
        set(value) {
            assertThread()
            field = value
        }

    fun hasId(): Boolean {
        assertThread()
        return !id.isNullOrEmpty()
    }

    val isPwsOrMadis: Boolean
        get() {
            assertThread()
            return "pws" == type || "madis" == type
        }

    companion object {
        /**
         * Returns null rather than a half-filled object when fillFromJson rejects the input, that
         * is, null JSON or no id.
         */
        fun fromJson(json: JsonObject?): LocationInfo2? {
            val info = LocationInfo2(null)
            if (!info.fillFromJson(json)) return null
            return info
        }

        fun normalizeId(input: String): String {
            return stripPrefixes(input)
        }

        fun normalizeName(input: String): String {
            return stripPrefixes(input)
        }

        /**
         * The check ignores case and runs in a fixed order: "pws_mid_abc" becomes "abc", but
         * "mid_pws_abc" only loses "mid_", giving "pws_abc". Each prefix is cut at most once.
         */
        fun stripPrefixes(input: String): String {
            var s = input
            if (s.uppercase(Locale.ROOT).indexOf("PWS_") == 0) {
                s = s.substring(4)
            }
            if (s.uppercase(Locale.ROOT).indexOf("MID_") == 0) {
                s = s.substring(4)
            }
            return s
        }
    }

    val displayId: String?
        get() = idForDisplay

    /**
     * Latitude and longitude are written only when a location is set, and they are written as
     * strings.
     */
    fun writeJson(map: MutableMap<String, JsonElement>) {
        assertThread()
        JsonUtil.setString(map, "id", id)
        JsonUtil.setString(map, "name", name)
        JsonUtil.setString(map, "type", type)
        val point = location
        if (point != null) {
            JsonUtil.setString(map, "latitude", point.latitude.toString())
            JsonUtil.setString(map, "longitude", point.longitude.toString())
        }
        JsonUtil.setFloat(map, "distance", distance)
    }

    /**
     * Returns false for null JSON or a missing id, and in both cases leaves the fields untouched.
     * A missing id also hands the JSON text and an exception to CrashReporter.
     */
    fun fillFromJson(json: JsonObject?): Boolean {
        assertThread()
        if (json == null) return false
        val jsonId = JsonUtil.getString(json, "id")
        if (jsonId == null) {
            CrashReporter.setString("json", JsonUtil.toJsonString(json))
            CrashReporter.recordException(IllegalArgumentException("id is null"))
            return false
        }
        id = jsonId
        type = JsonUtil.getString(json, "type")
        if (type == null) type = "metar"
        name = JsonUtil.getString(json, "name")?.let { normalizeName(it) }
        val latitude = JsonUtil.getFloat(json, "latitude")
        val longitude = JsonUtil.getFloat(json, "longitude")
        // A location is set only when both coordinates are non-NaN; otherwise any earlier location
        // stays.
        if (!latitude.isNaN() && !longitude.isNaN()) {
            location = GeoPoint(latitude.toDouble(), longitude.toDouble())
        }
        distance = JsonUtil.getFloat(json, "distance")
        return true
    }

    /**
     * Reads the stored id and strips PWS_ and MID_ on every call, so a stored "PWS_abc" displays
     * as "abc".
     */
    val idForDisplay: String?
        get() = id?.let { normalizeId(it) }

    /**
     * The copy shares this object's thread controller, and id passes through its setter again. The
     * private type is assigned directly, and location goes through its own copy().
     */
    fun copy(): LocationInfo2 {
        val info = LocationInfo2(threadController)
        info.id = id
        info.name = name
        info.type = type
        info.location = location?.copy()
        info.distance = distance
        return info
    }

    override fun toString(): String {
        return "id=$id, name=$name"
    }
}
