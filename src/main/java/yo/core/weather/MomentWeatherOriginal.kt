package yo.core.weather

import rs.core.RsError

/**
 * The weather as the provider first reported it, before the user corrected it, with the state of
 * its source (set by the moment weather when it takes the current weather).
 */
class MomentWeatherOriginal {
    var condition: String? = null
    var error: RsError? = null
    var hasData = false
    var isUpdating = false
    var timestamp = 0L

    fun reset() {
        condition = null
        error = null
        hasData = false
        isUpdating = false
        timestamp = 0L
    }

    fun clone(): Any {
        val result = MomentWeatherOriginal()
        result.condition = condition
        result.error = error
        result.hasData = hasData
        result.isUpdating = isUpdating
        result.timestamp = timestamp
        return result
    }
}
