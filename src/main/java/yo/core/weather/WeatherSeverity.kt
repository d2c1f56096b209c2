/*
 * Ranks weather intensity and alert severity by fixed name orders, and picks the dominant period
 * from a list. pickDominantInterval scores each period's weather: thunder is 3, rain, hail or
 * snowAndRain is 2, and any other precipitation type is 1. A higher score takes the lead. On a
 * tie, the precipitation intensity decides through WeatherText.compareIntensity, but only when the
 * leader's precipitation is active. The severity helpers compare names by their place in
 * severityNames and choose an icon name for severe or extreme.
 */
package yo.core.weather

object WeatherSeverity {
    private val intensityNames = arrayOf("unknown", "light", "regular", "heavy")
    @JvmField
    val severityNames = arrayOf("unknown", "minor", "moderate", "severe", "extreme")
    @JvmField
    val alertTypes = arrayOf(
        "flood",
        "fire",
        "frost",
        "wind",
        "rain",
        "snow",
        "mist",
        "storm",
        "thunderstorm",
        "high_surf",
        "small_craft_advisory",
        "heat"
    )

    /**
     * A null or unlisted type gets weight 1, the same as snow or no precipitation.
     */
    @JvmStatic
    fun precipitationWeight(type: String?): Int {
        return when (type) {
            "snowAndRain", "hail", "rain" -> 2
            else -> 1
        }
    }

    private fun intensityOf(weather: CurrentWeather): Int {
        val sky = weather.sky
        // Thunder outranks every precipitation type, so a thunderstorm period beats heavy rain.
        if (sky.thunder.value) return 3
        val precipitation = sky.precipitation
        return precipitationWeight(precipitation.type)
    }

    @JvmStatic
    fun pickDominantInterval(intervals: List<WeatherPeriod>): WeatherPeriod {
        if (intervals.isEmpty()) error("List empty")
        if (intervals.size == 1) return intervals[0]
        // The leader starts as the first period and is replaced only by a strictly higher rank or
        // strictly stronger intensity, so full ties keep the earliest period.
        var dominant = intervals.first()
        for (current in intervals) {
            if (dominant === current) continue
            val dominantRank = intensityOf(dominant.weatherData)
            val currentRank = intensityOf(current.weatherData)
            val precipitation = dominant.weatherData.sky.precipitation
            if (currentRank == dominantRank) {
                // For example, both ranks 2 with the leader light and the candidate heavy:
                // compareIntensity gives 1 - 3 = -2, so the candidate leads.
                if (precipitation.isActive()) {
                    val comparison = WeatherText.compareIntensity(precipitation.intensity, current.weatherData.sky.precipitation.intensity)
                    if (comparison < 0) {
                        dominant = current
                    }
                }
            }
            if (currentRank > dominantRank) dominant = current
        }
        return dominant
    }

    fun compareIntensityNames(a: String, b: String): Int {
        // indexOf returns -1 for an unknown name, so it ranks below "unknown". For example,
        // "heavy" against "light" is 3 against 1 and returns 1.
        val firstIndex = intensityNames.indexOf(a)
        val secondIndex = intensityNames.indexOf(b)
        if (firstIndex < secondIndex) return -1
        if (firstIndex > secondIndex) return 1
        return 0
    }

    fun compareSeverityNames(a: String, b: String): Int {
        // "minor" against "extreme" is 1 against 4 and returns -1; an unknown name gives -1 and
        // ranks lowest.
        val firstIndex = severityNames.indexOf(a)
        val secondIndex = severityNames.indexOf(b)
        if (firstIndex < secondIndex) return -1
        if (firstIndex > secondIndex) return 1
        return 0
    }

    fun getAlertTypes(): Array<String> = alertTypes

    fun getSeverityNames(): Array<String> = severityNames

    fun iconFor(severity: String?): String {
        return if (severity != null && isSevere(severity)) "alert_outline" else "info_outline"
    }

    fun isSevere(severity: String): Boolean {
        return severity == "extreme" || severity == "severe"
    }
}
