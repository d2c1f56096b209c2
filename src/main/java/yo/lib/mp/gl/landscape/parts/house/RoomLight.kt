/*
 * Decides whether a room's window is lit. It is lit when the house's lightLevel is below the
 * threshold, the hour is outside the sleep period and a random on/off flag is set, and useDefault
 * or a forced state can override that result. While lighting is possible and chance is below 1, a
 * timer on the house clock flips the flag after a random delay and re-evaluates, so windows go on
 * and off over time. changeEvent listeners hear when lit changes.
 */
package yo.lib.mp.gl.landscape.parts.house

import kotlin.random.Random
import rs.core.event.FunctionSignal
import rs.core.severe
import rs.core.time.TimeText
import rs.core.time.TimedAction

class RoomLight(private val room: Room) {
    val changeEvent = FunctionSignal<Any?>()
    var lit = false
    var useDefault = false
    private var defaultState = true
    private var time = 0.0f
    private var threshold = 0.5f
    var timeSleep = 0.0f
    var timeWake = 0.0f
    var ignoreSleep = false
    private var lightOn = true
    /**
     * NaN until setChance is called; NaN fails chance < 1, so no toggle is scheduled before then.
     */
    private var chance = Float.NaN
    private var duration = -1L
    private var delay = -1L
    private var task: TimedAction? = null
    private var dark = false
    private var outsideWindow = false
    private var forcedState = false
    private var forced = false

    private fun isLightAllowed(): Boolean {
        return this.dark && !this.outsideWindow && chance < 1.0f
    }

    private fun rollDelay() {
        // The delay scales with the current state's share: with chance 0.6, duration 1.5E6 and a
        // roll of 0.5, an on light waits 450000 and an off light waits 300000.
        this.delay = ((if (this.lightOn) chance else 1 - chance) * duration.toFloat() * Random.nextFloat()).toLong()
    }

    private fun scheduleSwitch() {
        // At most one toggle is pending, so a second call while one is queued does nothing.
        if (this.task != null) {
            return
        }

        val timer = this.room.house.clock.getOrCreateTimer()
        this.task = timer.addEvent(object : TimedAction(this.delay) {
            override fun run(isCancelled: Boolean) {
                task = null
                lightOn = !lightOn

                // No new toggle after a cancel or once the room is disposed.
                if (isCancelled || room.isDisposed) {
                    return
                }

                this@RoomLight.rollDelay()
                this@RoomLight.update()
            }
        })
    }

    private fun updateSchedule() {
        val allowed = isLightAllowed()

        val scheduled = this.task != null

        // A toggle is scheduled when lighting becomes possible and removed when it stops being
        // possible; otherwise nothing changes.
        if (scheduled == allowed) {
        } else if (allowed) {
            scheduleSwitch()
        } else {
            val timer = this.room.house.clock.getOrCreateTimer()
            timer.removeEvent(checkNotNull(this.task))
        }
    }

    fun setDefaultState(value: Boolean) {
        this.defaultState = value
    }

    fun setThreshold(value: Float) {
        this.threshold = value
    }

    fun setForcedState(r: Boolean) {
        this.forced = true
        this.forcedState = r
        this.update()
    }

    fun setTime(f: Float) {
        time = f
    }

    fun setChance(chance: Float, duration: Long) {
        if (chance < 0.0f || chance > 1.0f) {
            severe("chance is out of bounds, value=$chance")
        }

        this.chance = chance
        this.duration = duration
        // The starting flag is on with probability chance, and chance is stored even when it is
        // reported out of range.
        this.lightOn = Random.nextFloat() < this.chance
        this.rollDelay()
        this.updateSchedule()
    }

    fun update() {
        // Range problems are only reported. NaN sleep or wake hours pass these checks, and
        // outsideWindow then keeps the light off.
        if (this.time < 0.0f || time > 24.0f || time.isNaN()) {
            severe("RoomLight.update(), time is out of range, value=${this.time}")
        }
        if (timeSleep < 0.0f || timeSleep > 24.0f) {
            severe("RoomLight.update(), timeSleep is out of range, value=$timeSleep")
        }
        if (timeWake < 0.0f || timeWake > 24.0f) {
            severe("RoomLight.update(), timeWake is out of range, value=$timeWake")
        }

        val light = this.room.house.lightLevel
        this.dark = light < this.threshold
        // True when no sleep schedule is set or the hour lies within the sleep period
        this.outsideWindow = !(!this.timeWake.isNaN() && !this.timeSleep.isNaN() && (this.ignoreSleep || !TimeText.isInHourRange(this.time, this.timeSleep, this.timeWake)))

        // ignoreSleep keeps the light available at every hour; useDefault then replaces this
        // result, and a forced state replaces both while lightLevel is at most 0.7.
        var state = this.dark && !this.outsideWindow && this.lightOn
        if (this.useDefault) {
            state = this.defaultState
        }

        if (this.forced && light <= 0.7f) {
            state = this.forcedState
            this.changeEvent.fire(null)
        }

        if (this.lit != state) {
            this.lit = state
            this.changeEvent.fire(null)
        }

        this.updateSchedule()
    }

    companion object
}
