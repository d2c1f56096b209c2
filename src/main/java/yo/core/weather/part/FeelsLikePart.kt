package yo.core.weather.part

import obralio.FloatDataEntity

/**
 * The felt temperature: the provider's own value when it gives one, else wind chill below 10
 * degrees with wind, heat index above 27 degrees, else the temperature.
 */
class FeelsLikePart(
    private val temperature: FloatDataEntity,
    private val humidity: FloatDataEntity,
    private val wind: WindPart,
) {
    private val provided = FloatDataEntity()
    private var value = Float.NaN

    fun providedValue(): FloatDataEntity = provided

    fun get(): Float = value

    fun hasValue(): Boolean = !value.isNaN()

    fun update() {
        if (provided.isProvided()) {
            value = provided.value
            return
        }
        val t = temperature.value
        if (t.isNaN()) {
            value = Float.NaN
            return
        }
        val speedKmh = wind.speed.value * 3.6f
        // Relative humidity in percent for the heat index; the weather gives it as a fraction.
        val rh = humidity.value * 100
        value = when {
            t <= 10f && !speedKmh.isNaN() && speedKmh > 4.8f -> {
                val v = Math.pow(speedKmh.toDouble(), 0.16)
                (13.12 + 0.6215 * t - 11.37 * v + 0.3965 * t * v).toFloat()
            }
            t >= 27f && !rh.isNaN() -> {
                val f = t * 9f / 5f + 32f
                val hi = -42.379 + 2.04901523 * f + 10.14333127 * rh - 0.22475541 * f * rh -
                    6.83783e-3 * f * f - 5.481717e-2 * rh * rh + 1.22874e-3 * f * f * rh +
                    8.5282e-4 * f * rh * rh - 1.99e-6 * f * f * rh * rh
                ((hi - 32) * 5 / 9).toFloat()
            }
            else -> t
        }
    }

    fun clear() {
        provided.reset()
        value = Float.NaN
    }

    fun assign(p: FeelsLikePart) {
        provided.copyFrom(p.provided)
        value = p.value
    }

    override fun toString(): String = value.toString()
}
