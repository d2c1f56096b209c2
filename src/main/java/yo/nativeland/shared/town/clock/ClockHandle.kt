/*
 * Turns one clock hand display object to match the clock's local time. A change event from the
 * time source snaps the hand straight to its angle, while TownClock calls onTimeChanged to start a
 * stepped move driven by ticker frames: a 200 ms linear step followed by a 400 ms decaying wobble,
 * after which the frame listener removes itself. The moving flag records whether the frame
 * listener is attached and must be cleared whenever it is removed.
 */
package yo.nativeland.shared.town.clock

import kotlin.math.PI
import kotlin.math.sin
import rs.core.App
import rs.core.event.ObjectEventListener
import rs.core.severe
import rs.core.time.Moment
import rs.core.time.TimeUtil
import rs.lib.mp.pixi.DisplayObject

internal class ClockHandle(
    private val clock: TownClock,
    private val type: String,
    private val dob: DisplayObject
) {
    /**
     * Holds the reading in hand units (hours or minutes), not degrees; it stays NaN until the
     * first update so that update is never skipped as unchanged.
     */
    private var rotation = Float.NaN
    private var startTime: Long = 0L
    private var moving = false

    private val timeListener = ObjectEventListener<Moment> { updateAngle(clock.timeSource.getLocalTimeMs()) }

    private val frameListener: ObjectEventListener<Long> = ObjectEventListener<Long> {
        val duration = 200
        val time = App.currentTimeMs() - startTime
        if (time > duration) {
            val phase = time - duration
            val durationTail = 400
            val to = (speeds.getValue(type) * rotation).toDouble()
            val k = phase.toFloat() / durationTail
            // Two sine periods over the tail, with an amplitude falling from 2 degrees to 0; at
            // phase 50, k is 0.125 and the hand sits 1.75 degrees past its target.
            val angle = (to + sin(k * PI * 4) * (1 - k) * 2).toFloat()
            dob.rotation = (angle * PI / 180).toFloat()
            if (phase >= durationTail) {
                moving = false
                clock.ticker.events.removeListener(this@ClockHandle.frameListener)
            }
        } else {
            var k = time.toFloat() / duration
            // Sweeps linearly from one unit behind the target, so a minute hand reaching 15 moves
            // from 84 to 90 degrees.
            k = (rotation - 1) * speeds.getValue(type) + speeds.getValue(type) * k

            dob.rotation = (PI * k / 180).toFloat()
        }
    }

    init {
        clock.timeSource.changeEvent.addListener(timeListener)
        updateAngle(clock.timeSource.getLocalTimeMs())
    }

    fun dispose() {
        clock.timeSource.changeEvent.removeListener(timeListener)
        if (moving) {
            moving = false
            clock.ticker.events.removeListener(frameListener)
        }
    }

    fun onTimeChanged(t: Long) {
        // A new reading during a motion cancels it and places the hand at once.
        if (moving) {
            moving = false
            clock.ticker.events.removeListener(frameListener)
            updateAngle(t)
        } else {
            if (type === "hours") {
                updateAngle(t)
                return
            }
            val angle = computeAngle(t)
            if (!rotation.isNaN() && angle == rotation) return
            rotation = angle
            startMotion()
        }
    }

    private fun startMotion() {
        if (moving) {
            severe("ClockHandle.startMotion(), alread running")
            return
        }
        moving = true
        startTime = App.currentTimeMs()
        clock.ticker.events.addListener(frameListener)
    }

    private fun computeAngle(time: Long): Float {
        if (type == "hours") return TimeUtil.getHours(time)
        if (type == "minutes") return TimeUtil.getMinutes(time).toInt().toFloat()
        if (type == "seconds") return TimeUtil.getSeconds(time).toInt().toFloat()
        return 0f
    }

    private fun updateAngle(t: Long) {
        val angle = computeAngle(t)
        if (!rotation.isNaN() && angle == rotation) return
        rotation = angle
        val alpha = (rotation * speeds.getValue(type) * Math.PI) / 180
        dob.rotation = alpha.toFloat()
    }

    private companion object {
        val speeds:LinkedHashMap<String,Int> = linkedMapOf<String,Int>(
            "minutes" to 6,
            "hours" to 30,
            "seconds" to 6
        )

    }
}
