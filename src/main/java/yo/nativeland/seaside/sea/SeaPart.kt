/*
 * Keeps a fleet of boat children on the sea. The weather sets how many boats there should be, and
 * boats are present only while a time-of-day monitor is in its "wake" period. Sunrise and sunset
 * set the sleep and wake moments. refresh rebuilds the fleet when the count or the awake state
 * changes. A repeating timer adds one boat per tick until the children reach the target, with a
 * pause that shortens as the wind and the target grow. doInit must run before doStart and
 * onDispose, because both dereference the monitor.
 */
package yo.nativeland.seaside.sea

import java.util.ArrayList
import rs.core.MathUtil
import rs.core.event.EventListener
import rs.core.time.TimeOfDayEntry
import rs.core.time.TimeOfDayMonitor
import rs.core.time.TimeUtil
import rs.core.time.RsTimer
import yo.core.weather.CurrentWeather
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart

class SeaPart : LandscapePart() {
    /**
     * Awake state from the last refresh or doStart; a change in it forces the fleet to be rebuilt.
     */
    private var wasAwake = false
    /**
     * Number of boats wanted now; zero means none spawn and isAwake reports false.
     */
    private var targetCount = 0
    private var sleepMonitor: TimeOfDayMonitor? = null
    private val timer = RsTimer(1000L, 1)

    /**
     * Each tick adds one boat and re-arms the timer, so ticks continue only while children stay
     * below targetCount.
     */
    private val tickListener = object : EventListener<RsTimer> {
        override fun onEvent(value: RsTimer) {
            val boat = spawnCreature()
            boat?.placeBoat()
            restartTimer()
        }
    }

    private val momentListener = object : EventListener<TimeOfDayEntry> {
        override fun onEvent(value: TimeOfDayEntry) {
            refresh()
        }
    }

    // -1 picks a random kind
    private fun spawnCreature(kind: Int = -1): YachtPart? {
        val resolvedKind = if (kind == -1) pickKind() else kind
        val creature = YachtPart(resolvedKind)
        add(creature)
        // A creature left without a display object after add is taken out again and reported as
        // null, which is why callers use ?..
        if (creature.dob == null) {
            remove(creature)
            return null
        }
        return creature
    }

    /**
     * A reading at or below zero, or any active precipitation, gives 0, and a NaN reading counts
     * as 10. Otherwise the reading goes through MathUtil.map with the bounds 1, 30, 1, 7 and is
     * rounded.
     */
    private fun computeTargetCount(): Int {
        val weather: CurrentWeather = context.weather
        val animal = weather.temperature
        var animalPhase = animal.value
        if (animalPhase.isNaN()) {
            animalPhase = 10f
        }
        if (animalPhase <= 0f) {
            return 0
        }
        val count = Math.round(MathUtil.map(animalPhase, 1f, 30f, 1f, 7f))
        if (weather.sky.precipitation.isActive()) {
            return 0
        }
        return count
    }

    private fun isAwake(): Boolean {
        val mode = checkNotNull(sleepMonitor).currentName
        return mode == "wake" && targetCount != 0
    }

    private fun spawnAll() {
        for (i in 0 until targetCount) {
            val boat = spawnCreature()
            // The initial fleet uses launch(true), while boats from the timer and from top-ups use
            // placeBoat.
            boat?.launch(true)
        }
    }

    private fun pickKind(): Int {
        val r = kotlin.random.Random.nextFloat()
        // Gives kind 2 for r below 0.2, kind 1 for r from 0.2 to below 0.6, and kind 0 otherwise,
        // so 20, 40 and 40 percent.
        if (r < 0.2f) {
            return 2
        }
        if (r < 0.6f) {
            return 1
        }
        return 0
    }

    private fun refresh() {
        var dirty = false
        // The count comes first, as in doStart: isAwake reads it.
        val newCount = computeTargetCount()
        if (targetCount != newCount) {
            targetCount = newCount
            dirty = true
        }
        val awake = isAwake()
        if (wasAwake != awake) {
            wasAwake = awake
            dirty = true
        }
        // If the count and state are unchanged, existing boats stay. Any change drops every child
        // and respawns the full target when awake.
        if (!dirty) {
            return
        }
        removeAll()
        if (wasAwake) {
            spawnAll()
        }
        restartTimer()
    }

    private fun restartTimer() {
        // The timer runs only while playing, awake and short of boats, and stopping it first
        // leaves it stopped in every other case. Because armed needs targetCount above
        // children.size, targetCount is at least 1 in the division below.
        val armed = isPlay && wasAwake && targetCount > children.size
        timer.stop()
        if (!armed) {
            return
        }
        val strength = scale
        // the interval shrinks with a stronger wind and a larger number of boats
        val pause = (1f / Math.abs(windForce * strength) * 50f * 1000f / targetCount).toLong()
        timer.setDelay(pause)
        timer.cancel()
        timer.start()
    }

    private fun scheduleMoments() {
        val context: LandscapeContext = context
        val sunTimes = context.momentModel.moment.getSunRiseSet()
        val startOfTheDay = sunTimes.riseTime()
        val endOfTheDay = sunTimes.setTime()
        val moments = ArrayList<TimeOfDayEntry>()
        // If either sun time is 0, the event list stays empty. Otherwise sleep falls one hour
        // after the sunset hour and wake at the sunrise hour.
        if (startOfTheDay == 0L || endOfTheDay == 0L) {
            // undefined day duration
        } else {
            moments.add(TimeOfDayEntry(TimeUtil.getHours(endOfTheDay) + 1, "sleep"))
            moments.add(TimeOfDayEntry(TimeUtil.getHours(startOfTheDay), "wake"))
        }
        checkNotNull(sleepMonitor).setEvents(moments)
    }

    override fun onDispose() {
        removeAll()
        checkNotNull(sleepMonitor).onChange.remove(momentListener)
        timer.onTick.remove(tickListener)
        timer.stop()
        sleepMonitor?.dispose()
    }

    override fun doContextChange(delta: ContextDelta) {
        // Sun times depend on location, so only full or location changes reschedule; the fleet
        // follows the weather too.
        if (delta.allChanged || delta.momentDelta?.locationDelta != null) {
            scheduleMoments()
        } else if (!delta.weatherChanged) {
            // Reached only when neither the location nor the weather changed; weather-only changes
            // skip rescheduling but still refresh the fleet.
            return
        }
        refresh()
    }

    override fun doPlay(value: Boolean) {
        // restartTimer rereads isPlay, so pausing stops the timer and resuming re-arms it.
        restartTimer()
    }

    override fun doSpecialEvent(id: String): Boolean {
        // Event "q" adds one placed boat even beyond targetCount and reports the event as handled.
        if (id == "q") {
            val boat = spawnCreature(-1)
            boat?.placeBoat()
            return true
        }
        return false
    }

    override fun doInit() {
        sleepMonitor = TimeOfDayMonitor(context.time)
    }

    val windForce: Float
        get() {
            // Speeds under 4 in magnitude are raised to 4 with their sign kept, then squared with
            // the sign kept: raw 2 gives 4*4*0.05 = 0.8, and raw -10 gives -5.
            var rawWind = context.windSpeed
            if (Math.abs(rawWind) < 4f) {
                rawWind = if (rawWind > 0) 4f else -4f
            }
            return rawWind * Math.abs(rawWind) * 0.05f
        }

    val sea: Sea
        get() = parent as Sea

    /**
     * Disposes the given creature, if any, and adds one placed boat when children are still below
     * targetCount.
     */
    fun onMomentChanged(creature: YachtPart?) {
        creature?.dispose()
        if (targetCount > children.size) {
            val boat = spawnCreature()
            boat?.placeBoat()
        }
    }

    override fun doStart() {
        // Moments are scheduled before isAwake reads the monitor, and the listeners are attached
        // only after the initial fleet is spawned.
        scheduleMoments()
        targetCount = computeTargetCount()
        wasAwake = isAwake()
        if (wasAwake) {
            spawnAll()
        }
        checkNotNull(sleepMonitor).onChange.add(momentListener)
        timer.onTick.add(tickListener)
        restartTimer()
    }
}
