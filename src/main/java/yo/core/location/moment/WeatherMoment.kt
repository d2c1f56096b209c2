package yo.core.location.moment

/**
 * Follows the weather loading of the model's location: while enabled, the model counts as
 * having pending updates as long as the location's weather load runs.
 */
class WeatherMoment(private val model: MomentModel) {
    private var enabled = false
    private var pending = false

    fun setEnabled(value: Boolean) {
        enabled = value
        refresh()
    }

    fun refresh() {
        pending = enabled && model.location.weatherLocation.getLoadTask()?.isRunning == true
    }

    fun hasPendingUpdates(): Boolean = pending

    fun dispose() {
        enabled = false
        pending = false
    }
}
