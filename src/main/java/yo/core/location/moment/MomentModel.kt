/*
 * Gathers the clock, current weather and the weather, day and light parts for one location.
 * Changes accumulate in a MomentDelta obtained through getDelta, which also schedules a
 * ScheduledAction. When that action runs, validate refreshes the parts in a fixed order and fires
 * the delta on changes as a DeltaEvent. Location events adjust the clock and mark the delta while
 * the model is active. stop detaches everything and disposes the parts.
 */
package yo.core.location.moment

import rs.core.App
import rs.core.severe
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.task.TaskWrapper
import rs.core.thread.ScheduledAction
import rs.core.thread.ThreadHost
import rs.core.time.Moment
import yo.core.location.LocationDelta
import yo.core.location.LocationSelector
import yo.core.weather.CurrentWeather

/**
 * Holds various data associated with the location at the given moment of time
 *
 */
class MomentModel(var location: LocationSelector, private val name: String) {
    /**
     * Null between validations; getDelta creates it on demand, and validate sends it out and drops
     * it.
     */
    private var delta: MomentDelta? = null
    private var lastEvent: DeltaEvent? = null
    private var pendingTask: TaskWrapper? = null

    @JvmField
    val changes = FunctionSignal<Any?>()

    /**
     * A location or source change reconfigures the clock only once location info is loaded, and an
     * info change marks everything changed. Each path goes through getDelta and so schedules a
     * validation.
     */
    private fun onLocationChangeEvent(event: DeltaEvent) {
        val locationDelta = event.delta as LocationDelta
        if (locationDelta.locationChanged || locationDelta.sourceChanged) {
            // if location info is not loaded yet, do nothing
            if (this.location.getCurrentInfo() == null) return

            this.clock.setAlternateClock(location.isGps())
            this.clock.timeZone = location.searchRadius
            this.clock.notifyChanged()
            this.getDelta().locationDelta = locationDelta
        }
        if (locationDelta.infoChanged != null) {
            this.getDelta().allChanged = true
        }
    }

    val clock = Moment()
    val weather = CurrentWeather()
    val dayInfo = MomentWeatherController(this, weather)
    val weatherMoment = WeatherMoment(this)
    val moment = MomentDay(this)
    val light = MomentLight()

    private var active: Boolean = false
    private val thread: ThreadHost = App.thread()
    private var instanceId: Long = 0

    private val validator: ScheduledAction

    /**
     * Refreshes the parts in a fixed order; light reads the sun elevation from weatherMoment, so
     * it must follow refresh(). If no delta was recorded since the last run, it logs and fires
     * nothing.
     */
    fun validate() {
        // A call from another thread is logged but still proceeds.
        if (thread != App.thread()) {
            severe("Thread mismatch")
        }
        this.dayInfo.update()
        this.weatherMoment.refresh()
        this.light.update(weatherMoment.sunMoonState.sunPosition.elevation)
        this.moment.validate()
        val delta = this.delta
        if (delta == null) {
            severe("MomentModel.validate(), delta is null, uin=$instanceId")
            return
        }
        val event = DeltaEvent(Event.CHANGE, delta)
        lastEvent = event
        // Cleared before firing, so a listener that calls getDelta gets a new delta and a newly
        // scheduled validation instead of changing the one being sent.
        this.delta = null
        this.changes.fire(event)
    }

    fun pauseValidation() {
        validator.flush()
    }

    /**
     * Removes the changes listeners first, then setActive(false) detaches from the location and
     * the parts. The validator is then cancelled and reset before each part is disposed.
     */
    fun stop() {
        pendingTask?.cancel()
        pendingTask = null
        changes.removeAll()
        this.setActive(false)
        this.validator.cancel()
        this.validator.reset()
        this.dayInfo.dispose()
        this.weather.reserve()
        this.weatherMoment.dispose()
        this.moment.dispose()
    }

    /**
     * Every call reschedules the validator, even when a delta already exists, so changes made
     * before the run merge into one delta and one event.
     */
    fun getDelta(): MomentDelta {
        this.location.getThreadController().assertThread()
        var result = this.delta
        if (result == null) {
            result = MomentDelta()
            this.delta = result
        }
        this.validator.schedule()
        return result
    }

    fun markChanged() {
        this.getDelta().allChanged = true
    }

    fun hasPendingUpdates(): Boolean {
        return this.weatherMoment.hasPendingUpdates()
    }

    /**
     * Enabling with loaded info sets the clock up the same way a location change does, then marks
     * everything changed so that a full validation follows. Disabling leaves any pending delta
     * untouched.
     */
    fun setActive(active: Boolean) {
        if (this.active == active) return
        this.active = active
        if (active && location.getCurrentInfo() != null) {
            this.clock.setAlternateClock(location.isGps())
            this.clock.timeZone = location.searchRadius
            this.clock.notifyChanged()
        }
        this.dayInfo.setSubscribed(active)
        weatherMoment.setEnabled(active)
        moment.setEnabled(active)
        if (!active) {
            location.dispatcher.removeListener(locationListener)
            return
        }
        location.dispatcher.addListener(locationListener)
        this.getDelta().allChanged = true
    }

    override fun toString(): String {
        var text = ""
        text += "Moment...\n"
        text += clock.toString()
        text += "\nMomentWeather...\n"
        text += weather.toString()
        text += "\n"
        return text
    }

    private val locationListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            onLocationChangeEvent(value as DeltaEvent)
        }
    }

    companion object {
        /**
         * Shared across instances and used only to label log messages and the validator.
         */
        private var instanceCounter: Long = 0
    }

    /**
     * Runs after all property initializers, including locationListener, so setActive(true) can
     * subscribe it and schedule the first validation.
     */
    init {
        instanceId = ++Companion.instanceCounter
        validator = ScheduledAction(::validate, "MomentModel.validate(), name=$name, uin=$instanceId")
        this.setActive(true)
    }
}
