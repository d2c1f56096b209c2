/*
 * Holds four forecast slots with matching times and an optional error, plus helpers that map
 * weather to a precipitation-kind code and an hour to a day-period code.
 */
package yo.notification.rain

import rs.core.RsError
import rs.core.time.TimeUtil
import yo.core.weather.CurrentWeather

class ForecastSlots {
    val forecasts = arrayOfNulls<CurrentWeather>(4)
    var times = LongArray(4)
        private set
    var error: RsError? = null

    /**
     * This is the last slot, index 3, and it stays null until that slot is filled.
     */
    val latestForecast: CurrentWeather?
        get() = forecasts[forecasts.size - 1]

    var firstForecast: CurrentWeather?
        get() = forecasts[0]
        set(value) {
            forecasts[0] = value
        }

    fun resetTimes() {
        // The array is replaced with four zeros rather than cleared in place, so a reference taken
        // earlier keeps the old values.
        times = LongArray(4)
    }

    companion object {
        // 1 - rain, 2 - snow, 3 - thunderstorm, -1 - none
        fun getWeatherKind(weather: CurrentWeather): Int {
            var kind = -1
            val precipitation = weather.sky.precipitation
            if (precipitation.isRain()) {
                kind = 1
            } else if (precipitation.isSnow()) {
                kind = 2
            }
            if (weather.sky.thunder.isActive) {
                // Thunder overrides the precipitation type, so snow with thunder gives 3.
                kind = 3
            }
            return kind
        }

        // 0 - morning, 1 - afternoon, 2 - evening, 3 - night
        fun getDayPeriod(time: Long): Int {
            val hour = TimeUtil.getHour(time)
            // For example, hour 4 or hour 22 falls through to 3 (night), and hour 12 gives 1.
            return if (5 <= hour && hour < 12) {
                0
            } else if (12 <= hour && hour < 17) {
                1
            } else if (17 <= hour && hour < 22) {
                2
            } else {
                3
            }
        }
    }
}
