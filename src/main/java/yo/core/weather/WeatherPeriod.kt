/*
 * Holds one forecast interval: start and end times, a CurrentWeather payload, and the request id
 * and update time it came with. The next field links periods into a singly linked chain. The copy
 * constructor leaves label and createdMs at their defaults and shares the same weatherData and
 * next objects instead of copying them. toString prints this period and only the period directly
 * after it, not the whole chain.
 */
package yo.core.weather

import rs.core.time.TimeUtil
import rs.core.util.StringUtil

class WeatherPeriod {
    @JvmField
    var label:String? = null
    @JvmField
    var createdMs = 0L
    var weatherData: CurrentWeather
        private set
    var startMs = 0L
    var endMs = 0L
    @JvmField
    var next:WeatherPeriod? = null;

    /**
     * The request the interval came with ("forecast", "nowcasting") and that reply's update time.
     */
    @JvmField
    var requestId: String? = null
    @JvmField
    var updateTime = 0L

    constructor() {
        weatherData = CurrentWeather()
    }

    constructor(source:WeatherPeriod) {
        startMs = source.startMs;
        endMs = source.endMs;
        next = source.next
        weatherData = source.weatherData
        requestId = source.requestId
        updateTime = source.updateTime
    }

    fun describe():String {
        val res = StringBuilder()
        res.append("start=")
        res.append(TimeUtil.formatTime(startMs))
        res.append("\nend=")
        res.append(TimeUtil.formatTime(endMs))
        res.append("\nweather...\n")
        res.append(StringUtil.indent(weatherData.toString()))
        return res.toString()
    }

    override fun toString(): String {
        var res = describe()
        val next = next
        if(next != null) {
            res += "\nnext...\n" + StringUtil.indent(next.describe())
        }
        return res
    }
}
