/*
 * Assigns consecutive integer codes to weather icons and offers classification helpers built on
 * them: rain and snow groups, precipitation type, intensity mapping, an icon level and a name
 * table. Kotlin runs property initializers and init blocks in textual order. The first init
 * numbers the codes, ICON_NAMES is then sized from the final count, and the second init fills in
 * the names. Reordering these declarations would change the codes or the array size.
 */
package yo.core.weather

import rs.core.MathUtil
import rs.core.severe

object WeatherIconCodes {
    val clear: Int
    val fair: Int
    val PARTLY_CLOUDY: Int
    val MOSTLY_CLOUDY: Int
    val clearNight: Int
    val fairNight: Int
    val partlyCloudyNight: Int
    val mostlyCloudyNight: Int
    val cloudy: Int
    val lightRain: Int
    val rain: Int
    val heavyRain: Int
    val lightSnow: Int
    val snow: Int
    val heavySnow: Int
    val thunderstorm: Int
    val unsupported: Int
    private val DUST: Int
    val fog: Int
    private val HAZE: Int
    private val SMOKE: Int
    val thickMist: Int
    val precipitationCloud: Int
    private val THUNDER_CLOUD: Int
    private val LOCK: Int
    val mixed: Int

    private val BOUNDS: Int
    /**
     * Declared before the first init so it is already 0 when numbering begins.
     */
    private var ICON_COUNT = 0

    init {
        // Numbers follow declaration order: clear 0, lightRain 9, rain 10, heavyRain 11, snow 13,
        // thunderstorm 15, LOCK 24, mixed 25, BOUNDS 26. The trailing increment leaves ICON_COUNT
        // at 28.
        clear = ICON_COUNT++
        fair = ICON_COUNT++
        PARTLY_CLOUDY = ICON_COUNT++
        MOSTLY_CLOUDY = ICON_COUNT++
        clearNight = ICON_COUNT++
        fairNight = ICON_COUNT++
        partlyCloudyNight = ICON_COUNT++
        mostlyCloudyNight = ICON_COUNT++
        cloudy = ICON_COUNT++
        lightRain = ICON_COUNT++
        rain = ICON_COUNT++
        heavyRain = ICON_COUNT++
        lightSnow = ICON_COUNT++
        snow = ICON_COUNT++
        heavySnow = ICON_COUNT++
        thunderstorm = ICON_COUNT++
        unsupported = ICON_COUNT++
        DUST = ICON_COUNT++
        fog = ICON_COUNT++
        HAZE = ICON_COUNT++
        SMOKE = ICON_COUNT++
        thickMist = ICON_COUNT++
        precipitationCloud = ICON_COUNT++
        THUNDER_CLOUD = ICON_COUNT++
        LOCK = ICON_COUNT++
        mixed = ICON_COUNT++
        BOUNDS = ICON_COUNT++
        ICON_COUNT++
    }

    private fun isSnow(iconCode: Int): Boolean {
        return iconCode == snow || iconCode == lightSnow || iconCode == heavySnow
    }

    /**
     * NaN maps to full opacity; any other value goes through MathUtil.interpolate with the fixed
     * bounds shown.
     */
    @JvmStatic
    fun normalizeOpacity(value: Float): Float {
        if (value.isNaN()) {
            return 1.0f
        }
        return MathUtil.interpolate(value, 0.35f, 0.8f, 0.5f, 1.0f)
    }

    @JvmStatic
    fun isPrecipitation(iconCode: Int): Boolean {
        // Thunderstorm and mixed count as precipitation even though isRain and isSnow exclude
        // them.
        return isRain(iconCode) || isSnow(iconCode) || iconCode == thunderstorm || iconCode == mixed
    }

    /**
     * Codes that picture no weather: unsupported, the lock of limited weather and the bounds mark.
     */
    fun isSpecial(iconCode: Int): Boolean {
        return iconCode == unsupported || iconCode == LOCK || iconCode == BOUNDS
    }

    fun isRain(iconCode: Int): Boolean {
        return iconCode == rain || iconCode == lightRain || iconCode == heavyRain
    }

    /**
     * Maps through the base type. For example, lightRain (9) with "heavy" becomes rain (10) and
     * then heavyRain (11). "regular" returns the base type, so lightSnow becomes snow.
     * Thunderstorm and mixed keep their code for "light" and "heavy", as does any code for an
     * unknown intensity. Non-precipitation codes are logged as severe and returned unchanged.
     */
    fun withIntensity(iconCode: Int, intensity: String): Int {
        val type = precipitationTypeOf(iconCode)
        if (type == -1) {
            severe("Not a precipitation, type=" + type + ", frameIndex=" + iconCode)
            return iconCode
        }
        if (intensity == "light") {
            if (type == rain) {
                return lightRain
            }
            if (type == snow) {
                return lightSnow
            }
        } else if (intensity == "heavy") {
            if (type == rain) {
                return heavyRain
            }
            if (type == snow) {
                return heavySnow
            }
        } else if (intensity == "regular") {
            return type
        }
        return iconCode
    }

    /**
     * Every code other than the four light and heavy variants, including non-precipitation codes,
     * reports "regular".
     */
    fun intensityOf(iconCode: Int): String {
        var intensity = "regular"
        if (iconCode == lightRain || iconCode == lightSnow) {
            intensity = "light"
        } else if (iconCode == heavyRain || iconCode == heavySnow) {
            intensity = "heavy"
        }
        return intensity
    }

    /**
     * Collapses the intensity variants to their base code; -1 marks a non-precipitation code.
     */
    fun precipitationTypeOf(iconCode: Int): Int {
        if (iconCode == mixed) {
            return mixed
        } else if (isRain(iconCode)) {
            return rain
        } else if (isSnow(iconCode)) {
            return snow
        } else if (iconCode == thunderstorm) {
            return thunderstorm
        }
        return -1
    }

    /**
     * Rain, thunderstorm and mixed give 5, snow gives 4, and every other code gives 0.
     */
    fun iconLevelOf(iconCode: Int): Int {
        if (isRain(iconCode) || iconCode == thunderstorm || iconCode == mixed) {
            return 5
        } else if (isSnow(iconCode)) {
            return 4
        }
        return 0
    }

    /**
     * Sized after the first init, so it holds 28 slots; slots not assigned below keep the empty
     * string.
     */
    private val ICON_NAMES = Array(ICON_COUNT) { "" }

    init {
        ICON_NAMES[clear] = "clear"
        ICON_NAMES[fair] = "fair"
        ICON_NAMES[PARTLY_CLOUDY] = "partlyCloudy"
        ICON_NAMES[MOSTLY_CLOUDY] = "mostlyCloudy"
        ICON_NAMES[clearNight] = "clear_night"
        ICON_NAMES[fairNight] = "fair_night"
        ICON_NAMES[partlyCloudyNight] = "partlyCloudy_night"
        ICON_NAMES[mostlyCloudyNight] = "mostlyCloudy_night"
        ICON_NAMES[cloudy] = "cloudy"
        ICON_NAMES[lightRain] = "lightRain"
        ICON_NAMES[rain] = "rain"
        ICON_NAMES[heavyRain] = "heavyRain"
        ICON_NAMES[lightSnow] = "lightSnow"
        ICON_NAMES[snow] = "snow"
        ICON_NAMES[heavySnow] = "heavySnow"
        ICON_NAMES[thunderstorm] = "thunderstorm"
        ICON_NAMES[unsupported] = "unsupported"
        ICON_NAMES[DUST] = "dust"
        ICON_NAMES[fog] = "fog"
        ICON_NAMES[HAZE] = "haze"
        ICON_NAMES[SMOKE] = "smoke"
        ICON_NAMES[thickMist] = "thickMist"
        ICON_NAMES[precipitationCloud] = "precipitationCloud"
        ICON_NAMES[THUNDER_CLOUD] = "thunderCloud"
        ICON_NAMES[LOCK] = "lock"
        ICON_NAMES[BOUNDS] = "bounds"
    }
}
