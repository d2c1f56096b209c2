/*
 * Enables a user-weather cache at a fixed cache URI; each JSON object given to store is handed to
 * WeatherManager.loadUserWeather.
 */
package yo.core.weather.cache

import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonCacheBase
import yo.core.weather.WeatherManager

class UserWeatherCache : JsonCacheBase("cache://weather/user_weather.json") {
    init {
        setEnabled(true)
    }

    override fun store(json: JsonObject) {
        WeatherManager.loadUserWeather(json)
    }
}
