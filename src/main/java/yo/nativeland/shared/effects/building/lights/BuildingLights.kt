/*
 * Decides how many windows of a WindowSheet are lit. The inputs are the local time of a Moment,
 * the sun's dusk and dawn at a LocationInfo, and a fixed evening and morning schedule chosen by
 * lightMode. setLocation and setTimeModel supply these inputs and trigger a recompute. Brightness
 * is also recomputed on the time model's change events, on a one-minute timer and, while on stage,
 * on every rendered frame. A second timer with a randomized delay shifts the sheet's
 * roomIndexOffset by one, and setPlay starts or stops both timers.
 */
package yo.nativeland.shared.effects.building.lights

import kotlin.math.roundToInt
import kotlin.random.Random
import rs.core.astro.SunTimes
import rs.core.event.ObjectEventListener
import rs.core.service.CrashReporter
import rs.core.time.Moment
import rs.core.time.RsTimer
import rs.core.time.TimeUtil
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.core.location.LocationInfo

class BuildingLights(capacity: Int) : DisplayObjectContainer() {

    companion object {
        /**
         * 1.8333333 hours is 110 minutes of twilight, added on each side of the dusk-to-dawn
         * interval.
         */
        private const val twilightHours = 1.8333333f
    }

    private var timeModel: Moment? = null
    @JvmField var location: LocationInfo? = null
    private var sunTimes: SunTimes? = null
    @JvmField var play: Boolean = false

    private val secondTimer: RsTimer
    private val minuteTimer: RsTimer

    // 1 caps the lit share at 0.4, 2 uses shorter daytime hours
    var lightMode: Int = 1
    val windowSheet: WindowSheet
    private var seasonFactor = Float.NaN
    private var eveningHourOverride = Float.NaN
    private var morningHourOverride = Float.NaN
    /**
     * Starts at 0, so the first valid date with a different day number triggers the day-of-week
     * and sun-times computation.
     */
    private var lastDayMillis: Long = 0

    private val twilightSpan: Float
        get() {
            return twilightHours
        }

    private val hourOfDay: Float
        get() {
            return TimeUtil.getHourOfDay(checkNotNull(timeModel).localTimeMs)
        }

    private val eveningHour: Float
        get() {
            if (!eveningHourOverride.isNaN()) {
                return eveningHourOverride
            }
            return if (lightMode == 2) {
                // seasonFactor is the day of the week (TimeUtil.getDayOfWeek); 1, Sunday, selects the
                // 17 and 11 hours.
                if (seasonFactor == 1f) 17f else 18f
            } else 22.5f
        }

    private val morningHour: Float
        get() {
            if (!morningHourOverride.isNaN()) {
                return morningHourOverride
            }
            return if (lightMode == 2) {
                if (seasonFactor == 1f) 11f else 9f
            } else 8f
        }

    private val secondTickListener = object : ObjectEventListener<RsTimer> {
        override fun onEvent(value: RsTimer) {
            // Ticks that arrive before a time model is set do nothing. When the time is not live,
            // brightness is left alone but the offset still advances.
            val timeModel = this@BuildingLights.timeModel ?: return
            if (timeModel.isLive) {
                updateLampBrightness()
            }
            changeLitRoomCount(1)
            scheduleNextFlicker()
        }
    }

    private val minuteTickListener = object : ObjectEventListener<RsTimer> {
        override fun onEvent(value: RsTimer) {
            updateForDate()
        }
    }

    init {
        this.windowSheet = WindowSheet(capacity)

        addChild(windowSheet)
        this.secondTimer = RsTimer(1000L, 1)
        this.secondTimer.tickEvent.addListener(secondTickListener)
        this.minuteTimer = RsTimer(60 * 1000L, 1)
        this.minuteTimer.tickEvent.addListener(minuteTickListener)
    }

    fun getTimeModel(): Moment? {
        return timeModel
    }

    private fun refresh() {
        updateForDate()
    }

    /**
     * Both location and timeModel are required. A localTimeMs of 0 is reported to CrashReporter
     * and skipped.
     */
    private fun updateForDate() {
        if (location == null) {
            return
        }
        if (timeModel == null) {
            return
        }
        val millis = timeModel!!.localTimeMs
        val dayMoment = millis
        if (dayMoment == 0L) {
            CrashReporter.report(IllegalStateException("date is NaN"))
            return
        }
        // Day of week and sun times are recomputed only when the day number changes. lastDayMillis
        // must be set first, because updateSunTimes reads it.
        if (TimeUtil.toDayNumber(lastDayMillis) != TimeUtil.toDayNumber(dayMoment)) {
            lastDayMillis = dayMoment
            seasonFactor = TimeUtil.getDayOfWeek(dayMoment).toFloat()
            updateSunTimes()
        }
        updateLampBrightness()
        scheduleNextFlicker()
    }

    private fun updateSunTimes() {
        val location = this.location
        val point = location?.coordinates
        if (location != null && point != null) {
            // Without coordinates, the previous sunTimes is kept.
            sunTimes = SunTimes(point, lastDayMillis, location.timeZone, "civilianTwilight")
        }
    }

    private fun updateLampBrightness() {
        val sunTimes = this.sunTimes
        if (sunTimes == null || timeModel == null) {
            return
        }
        // night is 1 between dusk and dawn widened by twilight. maxNight is 1 inside the
        // morning-to-evening schedule and is clamped to at least 0.1. Example: capacity 100, mode
        // 1, hour 21, dusk 19, dawn 6 gives night 1 and maxNight 3.5 / 4 = 0.875. That is capped
        // to 0.4, which yields 40 lit rooms.
        val night = nightFraction(hourOfDay, sunTimes.dusk().toFloat(), sunTimes.dawn().toFloat(), twilightSpan)
        val maxNight = nightFraction(hourOfDay, morningHour, eveningHour, 2f).coerceAtLeast(0.1f)
        val scale = if (lightMode == 1)
            maxNight.coerceAtMost(0.4f)
        else
            maxNight
        windowSheet.litRoomCount = (windowSheet.capacity * (night * scale)).roundToInt()
    }

    /**
     * Returns 1 inside the interval from (start - twilight) to (end + twilight), wrapping
     * around midnight, with linear ramps of twice the twilight length at both edges, else 0.
     */
    private fun nightFraction(hour: Float, start: Float, end: Float, twilight: Float): Float {
        var h: Float = hour
        var s: Float = start - twilight
        var e: Float = end + twilight
        if (s < 0) {
            s += 24
        }
        if (e < s) {
            e += 24
        }
        if (h < s) {
            h += 24
        }
        // The bounds are strict, so an hour exactly on either widened edge returns 0.
        if (!((s < h) && (h < e))) {
            return 0f
        }
        val beforeEnd = e - h
        val span = twilight * 2
        if (beforeEnd < span) {
            return 1.0f * beforeEnd / span
        }
        val afterStart = h - s
        if (afterStart < span) {
            return 1.0f * afterStart / span
        }
        return 1f
    }

    private fun updateTimers() {
        secondTimer.setRunning(play)
        minuteTimer.setRunning(play)
    }

    /**
     * Added in doStageAdded and removed in doStageRemoved, so brightness follows the time on every
     * frame only while the container is on stage.
     */
    private val renderCallback: () -> Unit = {
        updateLampBrightness()
    }

    private fun scheduleNextFlicker() {
        val litRoomCount = windowSheet.litRoomCount
        // Fewer lit rooms give longer waits: with 40 rooms the random delay stays below 15000 ms.
        // With no lit rooms, or a zero draw, the delay falls back to 300000 ms.
        val delay = if (litRoomCount != 0) {
            (Random.nextFloat() * (600000f / litRoomCount).toLong()).toLong()
        } else {
            0L
        }
        secondTimer.setDelay(if (delay == 0L) 300000L else delay)
        // Cancelling first lets the new delay replace a pending tick. The timer restarts only
        // while playing.
        secondTimer.cancel()
        if (play) {
            secondTimer.start()
        }
    }

    private fun changeLitRoomCount(delta: Int) {
        windowSheet.roomIndexOffset += delta
    }

    fun setAirVector(vAir: FloatArray) {
        windowSheet.setColorTransform2(vAir)
    }

    override fun doBeforeChildrenDispose() {
        windowSheet.dispose()
    }

    override fun doDispose() {
        timeModel?.changeEvent?.removeListener(timeModelListener)
        setTimeModel(null)
        secondTimer.stop()
        secondTimer.tickEvent.removeListener(secondTickListener)
        minuteTimer.stop()
        minuteTimer.tickEvent.removeListener(minuteTickListener)
    }

    override fun doStageAdded() {
        requireStage().renderer.onFrameUpdate.add(renderCallback)
    }

    override fun doStageRemoved() {
        requireStage().renderer.onFrameUpdate.remove(renderCallback)
    }

    fun setPlay(value: Boolean) {
        if (play == value) return
        play = value;
        updateTimers()
    }

    /**
     * Ids are compared, so a new object with the same id, or null replacing null, is ignored.
     * updateForDate may use the old sunTimes when the day has not changed, so sun times are
     * recomputed afterwards and brightness is applied again.
     */
    fun setLocation(value: LocationInfo?) {
        val old = location
        if (old?.id == value?.id) return
        location = value
        updateForDate()
        updateSunTimes()
        updateLampBrightness()
    }

    fun setTimeModel(value: Moment?) {
        var old = timeModel
        if (old == value) return
        if (old != null) {
            old.changeEvent?.removeListener(timeModelListener)
        }
        timeModel = value
        if (value != null) {
            value.changeEvent?.addListener(timeModelListener);
        }
        refresh()
    }

    /**
     * Properties initialize in declaration order, so this listener does not yet exist during the
     * init block and must not be used there.
     */
    private val timeModelListener = object : ObjectEventListener<Moment> {
        override fun onEvent(value: Moment) {
            refresh()
        }
    }
}
