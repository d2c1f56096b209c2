package yo.core.location

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.astro.AstroCalculator
import rs.core.astro.GeoPoint
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.FunctionSignal
import rs.core.json.JsonUtil
import rs.core.thread.SealableNode
import rs.core.thread.ThreadHost
import rs.core.time.TimeUtil
import yo.core.location.climate.Climate
import java.util.Locale

/**
 * A location as the app keeps it: the world server's info about it (serverInfo), the city of a
 * district, and the user's own settings (name, landscape, season, station). Changes collect in
 * state and are announced by apply().
 */
class LocationInfo(threadController: ThreadHost?) : SealableNode(threadController) {
    var serverInfo: CityLink = CityLink()
        set(value) {
            field = value
            val old = state
            state = LocationInfoState(id).also {
                it.server = true
                it.all = old.all
                it.landscape = old.landscape
                it.stationInfo = old.stationInfo
            }
        }

    constructor(serverInfo: CityLink) : this(null) {
        this.serverInfo = serverInfo
    }

    var cityInfo: LocationInfo? = null

    /**
     * The user's own name for the place, shown instead of the server name when set.
     */
    var placeName: String? = null
        set(value) {
            if (field == value) return
            field = value
            state.all = true
        }

    /**
     * The landscape bound to the location: a landscape id, "#global" for the global choice, or
     * null for the default.
     */
    var landscapeId: String? = null
        set(value) {
            if (field == value) return
            field = value
            state.landscape = true
        }

    /**
     * The season the user fixed for the location, or null to follow the climate.
     */
    var weatherLocationId: String? = null
        set(value) {
            if (field == value) return
            field = value
            state.all = true
        }

    var stationInfo: LocationInfo2? = null
        set(value) {
            field = value
            state.stationInfo = true
        }

    var isDemo = false

    /**
     * Marks that keep the location when nothing else refers to it: the user's favourite name for
     * it, the alerts followed there, and a forecast-only use.
     */
    var favoriteName: String? = null
    var alertIds: List<String>? = null
    var isForecastOnly = false

    var state = LocationInfoState("")
        private set

    @JvmField
    val onChange = FunctionSignal<DeltaEvent>()

    val id: String
        get() = GeoIds.normalize(serverInfo.id)

    /** The id, under the name the location sync reads it. */
    val locationId: String
        get() = id

    val name: String?
        get() = placeName ?: serverInfo.name

    /**
     * The city of a district, else the location itself.
     */
    val parent: LocationInfo
        get() = cityInfo ?: this

    /**
     * Hours from GMT.
     */
    val timeZone: Float
        get() = serverInfo.timeZone

    /**
     * The device's time zone can stand for this location's: both are the same offset from GMT now.
     */
    fun canUseDeviceTimeZone(): Boolean =
        !timeZone.isNaN() && TimeUtil.getLocalGmtCorrectionMinutes() == Math.round(timeZone * 60)

    val coordinates: GeoPoint?
        get() {
            val lat = serverInfo.latitude
            val lon = serverInfo.longitude
            return if (lat.isNaN() || lon.isNaN()) null else GeoPoint(lat.toDouble(), lon.toDouble())
        }

    /**
     * Server info is read, with coordinates and time zone.
     */
    val isComplete: Boolean
        get() = serverInfo.id != null && coordinates != null && !timeZone.isNaN()

    val isValid: Boolean
        get() = isComplete && (!serverInfo.isDistrict || cityInfo != null)

    /**
     * The user's provider for "current" or "forecast" here (null: the global choice); kept with the
     * server info, where WeatherManager reads it.
     */
    fun setProviderId(requestId: String, providerId: String?) {
        when (requestId) {
            "current" -> serverInfo.currentProviderId = providerId
            "forecast" -> serverInfo.forecastProviderId = providerId
            else -> return
        }
        state.all = true
    }

    val climateId: String?
        get() = serverInfo.climateId

    fun getClimate(): Climate? = serverInfo.seasonMap?.let { Climate.parse(it) }

    /**
     * The sun stands above the horizon here at the local time (ms); false without coordinates.
     */
    fun isDay(localTime: Long): Boolean {
        val point = coordinates ?: return false
        val astro = AstroCalculator()
        astro.setTime(TimeUtil.localToGmt(localTime, timeZone))
        return astro.getSunPosition(point).elevation > 0.0
    }

    /**
     * The sun stands above the horizon here at the moment gmt (ms).
     */
    fun isDaytime(gmt: Long): Boolean = isDay(TimeUtil.gmtToLocal(gmt, timeZone))

    /**
     * The hour of the local day that starts at dayStart is a daylight hour here.
     */
    fun isHourEnabled(dayStart: Long, hour: Int): Boolean = isDay(dayStart + hour * TimeUtil.HOUR)

    /**
     * The day of the local time (ms) is a Saturday or a Sunday; day lists show it in their weekend
     * colour.
     */
    fun isWeekend(localTime: Long): Boolean {
        val day = TimeUtil.getDayOfWeek(localTime)
        return day == java.util.Calendar.SATURDAY || day == java.util.Calendar.SUNDAY
    }

    /**
     * The name with its country, e.g. "Prague, Czechia"; the name alone when the country is unknown.
     */
    fun getFormattedName(): String = listOfNotNull(name, serverInfo.countryName).joinToString(", ")

    fun isRussia(): Boolean = serverInfo.countryId == RUSSIA_ID

    fun isBelarus(): Boolean = serverInfo.countryId == BELARUS_ID

    fun isUs(): Boolean = serverInfo.countryId == US_ID

    fun isRussianRegion(): Boolean = isRussia() || isBelarus()

    /**
     * The location lies outside Russia and Belarus, so a Russian or Belarusian locale says little
     * about the user's country.
     */
    fun isForeignCountry(): Boolean = serverInfo.countryId != null && !isRussianRegion()

    /**
     * The country's ISO 3166 two-letter code in lower case ("us"), for its flag: the server names
     * the country (country_name), in English or in the user's language, and the code is the
     * country whose name that is; null when there is no such country.
     */
    fun getCountryCode(): String? {
        val countryName = serverInfo.countryName ?: return null
        return Locale.getISOCountries().firstOrNull { code ->
            val country = Locale("", code)
            country.getDisplayCountry(Locale.ENGLISH).equals(countryName, ignoreCase = true) ||
                country.getDisplayCountry().equals(countryName, ignoreCase = true)
        }?.lowercase(Locale.ROOT)
    }

    /**
     * A place in no country (the open sea) flies no flag.
     */
    fun isFlagHidden(): Boolean = serverInfo.countryId == null

    /**
     * The chance that a town figure here gets the darker shade: one in five outside the Russian
     * region, none inside it.
     */
    val darkShadeChance: Float
        get() = if (isForeignCountry()) 0.2f else 0f

    /**
     * No rule in the code opens all native landscapes at a place and time, so none is.
     */
    fun isAllowedAt(localTime: Long, hours: Int): Boolean = false

    fun apply() {
        assertThread()
        val delta = state
        state = LocationInfoState(id)
        onChange.fire(DeltaEvent(Event.CHANGE, delta))
        LocationInfos.onInfoChanged(this, delta)
    }

    fun copy(): LocationInfo {
        val info = LocationInfo(threadController)
        info.copyFrom(this)
        return info
    }

    fun copyFrom(info: LocationInfo) {
        serverInfo = info.serverInfo.copy()
        cityInfo = info.cityInfo?.copy()
        placeName = info.placeName
        landscapeId = info.landscapeId
        weatherLocationId = info.weatherLocationId
        stationInfo = info.stationInfo?.copy()
        isDemo = info.isDemo
        state = LocationInfoState(id)
    }

    fun fromJson(json: JsonElement?): Boolean {
        if (json !is JsonObject) return false
        val server = JsonUtil.getElement(json, "server") as? JsonObject ?: return false
        serverInfo = CityLink(server)
        if (serverInfo.id == null) return false
        placeName = JsonUtil.getString(json, "name")
        landscapeId = JsonUtil.getString(json, "landscape")
        weatherLocationId = JsonUtil.getString(json, "season")
        stationInfo = LocationInfo2.fromJson(JsonUtil.getElement(json, "station") as? JsonObject)
        isDemo = JsonUtil.getString(json, "demo") == "true"
        state = LocationInfoState(id)
        return true
    }

    fun toJson(): JsonObject {
        val map = LinkedHashMap<String, JsonElement>()
        val server = LinkedHashMap<String, JsonElement>()
        serverInfo.writeJson(server)
        map["server"] = JsonObject(server)
        JsonUtil.putString(map, "name", placeName)
        JsonUtil.putString(map, "landscape", landscapeId)
        JsonUtil.putString(map, "season", weatherLocationId)
        stationInfo?.let {
            val station = LinkedHashMap<String, JsonElement>()
            it.writeJson(station)
            map["station"] = JsonObject(station)
        }
        if (isDemo) JsonUtil.putString(map, "demo", "true")
        return JsonObject(map)
    }

    fun toJsonString(): String = JsonUtil.toJson(toJson())

    override fun toString(): String = "LocationInfo(id=$id, name=$name)"

    companion object {
        private const val RUSSIA_ID = "2017370"
        private const val US_ID = "6252001"
        private const val BELARUS_ID = "630336"

        /**
         * Null when the text is no location JSON.
         */
        @JvmStatic
        fun parse(json: String): LocationInfo? {
            val info = LocationInfo(null)
            return if (info.fromJson(JsonUtil.parse(json))) info else null
        }
    }
}
