/*
 * Script that moves a car between random stop points on its street. On start it hooks the car's
 * state and poiStop events, may pick a stop and starts the car. Each poiStop sets a 2–10 s dwell
 * that tick counts down before choosing the next stop and restarting, and a car state of 2
 * finishes the script, which removes both hooks.
 */
package yo.nativeland.shared.town.car

import kotlin.random.Random
import rs.core.FloatRange
import rs.core.event.ObjectEventListener
import rs.lib.mp.gl.actor.ActorEvent
import yo.nativeland.shared.town.street.StreetLocation
import yo.nativeland.shared.town.vehicle.VehicleStateEvent

class CarStopBehavior(car: Car) : CarBehavior(car) {
    companion object {
        private val dwellRange: FloatRange = FloatRange(2000f, 10000f)
    }

    /**
     * Starts at 0, not -1, so the first tick with a positive dt already runs chooseNewStop; -1
     * means no dwell is pending.
     */
    private var dwellTimer: Float = 0f

    /**
     * Car only fires poiStop on events, so this runs each time a stop point is reached.
     */
    private val carEventHandler: (ActorEvent) -> Unit = { _ ->
        dwellTimer = dwellRange.random()
    }

    private val stopListener = object : ObjectEventListener<ActorEvent> {
        override fun onEvent(value: ActorEvent) {
            if ((value as VehicleStateEvent).state == 2) {
                finish()
            }
        }
    }

    /**
     * A null result also clears the car's current target through setStopTarget.
     */
    private fun chooseNewStop() {
        val stop = randomStopPoint()
        car.setStopTarget(stop)
        car.start()
    }

    private fun randomStopPoint() : StreetLocation? {
        // 80% of calls return no stop; otherwise each street entry is equally likely.
        if (Random.nextFloat() < 0.8) {
            return null
        }
        val street = car.currentStreet ?: error("Required value was null.")
        val entries = street.entries
        if (entries == null) return null

        val index = (Random.nextFloat() * entries.size).toInt()

        return entries[index] as StreetLocation?
    }

    /**
     * Unhooks both handlers so the finished script no longer reacts to the car.
     */
    override fun doFinish() {
        car.stateEvent.removeListener(stopListener)
        car.events.unsubscribe(carEventHandler)
    }

    override fun doStart() {
        car.stateEvent.addListener(stopListener)
        car.events.subscribe(carEventHandler)
        val stop = randomStopPoint()
        // Unlike chooseNewStop, a null result leaves any existing target in place.
        if (stop != null) {
            car.setStopTarget(stop)
        }
        car.start()
    }

    override fun doTick(dt: Long) {
        if (dwellTimer == -1f) {
            return
        }
        dwellTimer -= dt.toFloat()
        if (dwellTimer < 0f) {
            dwellTimer = -1f
            chooseNewStop()
        }
    }
}
