package yo.core.weather

/**
 * The weather as the provider first reported it, before the user corrected it.
 */
class MomentWeatherOriginal {
    var condition: String? = null

    fun reset() {
        condition = null
    }

    fun clone(): Any {
        val result = MomentWeatherOriginal()
        result.condition = condition
        return result
    }
}
