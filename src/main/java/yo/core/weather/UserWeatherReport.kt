package yo.core.weather

/**
 * The weather a user reports by id ("rain", "clear", ...): its text, and whether the provider's
 * weather agrees with it.
 */
object UserWeatherReport {
    fun getText(id: String): String? = CurrentWeather2.getLocalizedName(id)

    fun matches(id: String, weather: CurrentWeather): Boolean = CurrentWeather2.matches(id, weather)
}
