package yo.core.weather.part

import obralio.FloatDataEntity

/**
 * The dew point, derived from temperature (Celsius) and relative humidity (a fraction, as
 * the weather gives it: WeatherText shows it ×100) by the
 * Magnus formula.
 */
class DewPointPart(private val temperature: FloatDataEntity, private val humidity: FloatDataEntity) {
    private var value = Float.NaN

    fun get(): Float = value

    fun hasValue(): Boolean = !value.isNaN()

    fun update() {
        val t = temperature.value
        val rh = humidity.value * 100
        if (t.isNaN() || rh.isNaN() || rh <= 0f) {
            value = Float.NaN
            return
        }
        val gamma = Math.log(rh / 100.0) + A * t / (B + t)
        value = (B * gamma / (A - gamma)).toFloat()
    }

    override fun toString(): String = value.toString()

    private companion object {
        const val A = 17.62
        const val B = 243.12
    }
}
