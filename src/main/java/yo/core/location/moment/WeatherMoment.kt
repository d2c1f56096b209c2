package yo.core.location.moment

import rs.core.astro.SkyPosition
import rs.core.astro.SunMoonState

/**
 * Follows the weather loading of the model's location: while enabled, the model counts as
 * having pending updates as long as the location's weather load runs. It also holds where the sun
 * and the moon stand at the model's moment, computed on each refresh.
 */
class WeatherMoment(private val model: MomentModel) {
    private var enabled = false
    private var pending = false

    /** How fast the weather moment runs against real time (a promo's setting); nothing reads it yet. */
    var speed = 1.0

    /**
     * The sun and the moon at the clock's time over the location; both at 0 without location info.
     */
    var sunMoonState = SunMoonState(SkyPosition(0.0, 0.0), SkyPosition(0.0, 0.0))
        private set

    /**
     * The sun stands above the horizon.
     */
    val isDaytime: Boolean
        get() = sunMoonState.sunPosition.elevation > 0.0

    fun setEnabled(value: Boolean) {
        enabled = value
        refresh()
    }

    fun refresh() {
        pending = enabled && model.location.weatherLocation.getLoadTask()?.isRunning == true
        val point = model.location.getCurrentInfo()?.coordinates ?: return
        val astro = model.location.sunMoonStateComputer
        astro.setTime(model.clock.getGmt())
        sunMoonState = astro.getSunMoonState(point)
    }

    fun hasPendingUpdates(): Boolean = pending

    fun dispose() {
        enabled = false
        pending = false
    }
}
