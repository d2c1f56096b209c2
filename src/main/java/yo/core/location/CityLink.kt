/*
 * Holds what the world server reports for one location and converts it to and from JSON maps
 * through JsonUtil. readJson fills the fields from a JsonObject, and writeJson puts them back
 * under the same keys, so copy can chain the two to build a separate instance. Time zones are
 * stored as "h:mm" strings and are kept as float hours by the companion's parseTimeZone and
 * formatTimeZone. Landscape items come from the nested "landscapes" object's "l" array and are
 * written back in the same shape.
 */
package yo.core.location

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonUtil

/**
 * What the world server tells about a location (its "l" node): names, place in the geonames
 * tree, coordinates, time zone, digests, the city of a district, weather providers and the
 * landscapes that stand there.
 */
class CityLink() {
    var id: String? = null
    var name: String? = null
    var path: String? = null
    var latitude = Float.NaN
    var longitude = Float.NaN

    /**
     * Hours from GMT, NaN when unknown.
     */
    var timeZone = Float.NaN
    var seasonMap: String? = null

    /**
     * The climate the server files the place under (ClimateIds), null when it gives none.
     */
    var climateId: String? = null
    var icaoId: String? = null
    var digest: String? = null
    var cityId: String? = null
    var cityDigest: String? = null
    var countryName: String? = null
    var featureCode: String? = null
    var landscapePhotoId: String? = null
    var currentProviderId: String? = null
    var forecastProviderId: String? = null
    var landscapeItems: Array<LandscapeItem>? = null

    /**
     * A null json leaves every field at its default, because readJson returns at once.
     */
    constructor(json: JsonObject?) : this() {
        readJson(json)
    }

    /**
     * A district: a location that belongs to a city, whose weather it shows.
     */
    val isDistrict: Boolean
        get() = cityId != null

    /**
     * The geonames id of the country, the first step of the path.
     */
    val countryId: String?
        get() = path?.substringBefore('/')?.ifEmpty { null }

    /**
     * Only "current" and "forecast" map to a field; any other request id gives null.
     */
    fun providerFor(requestId: String): String? = when (requestId) {
        "current" -> currentProviderId
        "forecast" -> forecastProviderId
        else -> null
    }

    fun readJson(json: JsonObject?) {
        if (json == null) return
        id = JsonUtil.getString(json, "id")
        name = JsonUtil.getString(json, "name")
        path = JsonUtil.getString(json, "path")
        latitude = JsonUtil.getFloat(json, "latitude")
        longitude = JsonUtil.getFloat(json, "longitude")
        // A missing or unreadable value becomes NaN; "5:30", for example, becomes 5.5.
        timeZone = parseTimeZone(JsonUtil.getString(json, "e_time_zone"))
        seasonMap = JsonUtil.getString(json, "season_map")
        climateId = JsonUtil.getString(json, "climate_id")
        // The "icao_id" key is preferred and "icao" is the fallback, but writeJson writes only
        // "icao_id".
        icaoId = JsonUtil.getString(json, "icao_id") ?: JsonUtil.getString(json, "icao")
        digest = JsonUtil.getString(json, "e_digest")
        cityId = JsonUtil.getString(json, "city")
        cityDigest = JsonUtil.getString(json, "e_city_digest")
        countryName = JsonUtil.getString(json, "country_name")
        featureCode = JsonUtil.getString(json, "feature_code")
        landscapePhotoId = JsonUtil.getString(json, "landscape_photo_id")
        currentProviderId = JsonUtil.getString(json, "currentProviderId")
        forecastProviderId = JsonUtil.getString(json, "forecastProviderId")
        // The expected shape is {"landscapes":{"l":[...]}}; if "l" is not an array, landscapeItems
        // becomes null rather than empty.
        val items = JsonUtil.getElement(JsonUtil.getElement(json, "landscapes"), "l") as? JsonArray
        landscapeItems = items?.mapNotNull { element ->
            val itemId = JsonUtil.getString(element, "id") ?: return@mapNotNull null
            val version = JsonUtil.getString(element, "v")?.toIntOrNull() ?: 0
            LandscapeItem(itemId, version, JsonUtil.getString(element, "name"))
        }?.toTypedArray()
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        JsonUtil.putString(map, "id", id)
        JsonUtil.putString(map, "name", name)
        JsonUtil.putString(map, "path", path)
        // NaN coordinates and a NaN time zone are left out of the map instead of being written as
        // text.
        if (!latitude.isNaN()) JsonUtil.putString(map, "latitude", latitude.toString())
        if (!longitude.isNaN()) JsonUtil.putString(map, "longitude", longitude.toString())
        if (!timeZone.isNaN()) JsonUtil.putString(map, "e_time_zone", formatTimeZone(timeZone))
        JsonUtil.putString(map, "season_map", seasonMap)
        JsonUtil.putString(map, "climate_id", climateId)
        JsonUtil.putString(map, "icao_id", icaoId)
        JsonUtil.putString(map, "e_digest", digest)
        JsonUtil.putString(map, "city", cityId)
        JsonUtil.putString(map, "e_city_digest", cityDigest)
        JsonUtil.putString(map, "country_name", countryName)
        JsonUtil.putString(map, "feature_code", featureCode)
        JsonUtil.putString(map, "landscape_photo_id", landscapePhotoId)
        JsonUtil.putString(map, "currentProviderId", currentProviderId)
        JsonUtil.putString(map, "forecastProviderId", forecastProviderId)
        // With no items, the "landscapes" key is not written at all, so reading the map back gives
        // null items.
        val items = landscapeItems ?: return
        val array = items.map { item ->
            val o = LinkedHashMap<String, JsonElement>()
            JsonUtil.putString(o, "id", item.id)
            JsonUtil.putString(o, "v", item.version.toString())
            JsonUtil.putString(o, "name", item.name)
            JsonObject(o)
        }
        map["landscapes"] = JsonObject(mapOf("l" to JsonArray(array)))
    }

    /**
     * The copy is made by a full JSON round trip, so isNew and isUpdated are lost (writeJson never
     * writes them) and the copied items start with both false.
     */
    fun copy(): CityLink {
        val map = LinkedHashMap<String, JsonElement>()
        writeJson(map)
        return CityLink(JsonObject(map))
    }

    /**
     * A landscape that stands at the location; items are the same landscape when their ids are.
     */
    class LandscapeItem(val id: String, var version: Int, var name: String?) {
        var isNew = false
        var isUpdated = false

        /**
         * Only the id counts for equality and hashing, so a set holds one item per landscape
         * whatever its version or name.
         */
        override fun equals(other: Any?): Boolean = other is LandscapeItem && other.id == id

        override fun hashCode(): Int = id.hashCode()
    }

    companion object {
        /**
         * "2:00", "-5:00", "01:00" or "5:30" to hours.
         */
        fun parseTimeZone(s: String?): Float {
            // Trace: for "-5:30", negative is true and parts is ["5","30"], giving 5 + 30/60 =
            // 5.5, which is returned as -5.5. A leading "+" is dropped. Non-numeric hours give
            // NaN, and unreadable minutes count as 0.
            if (s.isNullOrEmpty()) return Float.NaN
            val negative = s.startsWith("-")
            val parts = s.removePrefix("-").removePrefix("+").split(":")
            val hours = parts[0].toFloatOrNull() ?: return Float.NaN
            val minutes = parts.getOrNull(1)?.toFloatOrNull() ?: 0f
            val value = hours + minutes / 60f
            return if (negative) -value else value
        }

        fun formatTimeZone(hours: Float): String {
            // Trace: for -5.5, minutes = round(5.5 × 60) = 330, so the result is "-" + 5 + ":" +
            // "30" = "-5:30". For 2.0 the result is "2:00"; positive values get no "+".
            val minutes = Math.round(Math.abs(hours) * 60)
            val sign = if (hours < 0) "-" else ""
            return sign + (minutes / 60) + ":" + (minutes % 60).toString().padStart(2, '0')
        }
    }
}
