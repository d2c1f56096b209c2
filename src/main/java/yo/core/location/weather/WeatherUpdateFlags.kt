/*
 * Records which parts of a location's weather changed since the last update was sent: all, current
 * or forecast.
 */
package yo.core.location.weather

class WeatherUpdateFlags {
    var all: Boolean = false
    /**
     * Written only through setCurrent.
     */
    private var current: Boolean = false
    var forecast: Boolean = false

    fun setCurrent(b: Boolean) {
        this.current = b
    }

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("all=").append(this.all).append("\ncurrent=").append(this.current)
        sb.append("\nforecast=").append(this.forecast)
        return sb.toString()
    }
}
