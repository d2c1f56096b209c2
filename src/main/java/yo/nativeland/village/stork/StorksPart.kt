/*
 * Manages the village storks: a chicks nest and two FatherStork actors, with the smaller one
 * acting as the mother. doInit creates the nest, and doAttach must follow it to create the
 * parents, arm the timers and subscribe tick to the renderer ticker. Each frame, tick counts three
 * millisecond timers down. When one expires, it runs an arrival, flight or mother script, or
 * re-arms the timer if the stork is busy, it is night or the season does not fit.
 */
package yo.nativeland.village.stork

import kotlin.random.Random
import rs.core.CoreConfig
import rs.core.log
import rs.core.task.CompositeTask
import rs.core.task.Task2
import rs.core.time.TimeUtil
import rs.core.util.StringUtil
import rs.lib.mp.pixi.DisplayUtils
import yo.core.location.climate.Climate
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.nativeland.village.VillageArena
import yo.nativeland.village.VillageLandscape

class StorksPart : LandscapePart() {
    /**
     * Created in doInit. The parents are created only in doAttach, which is why doDetach checks
     * whether they are initialized before touching them.
     */
    lateinit var nest: ChicksStork

    lateinit var father: FatherStork

    lateinit var mother: FatherStork

    /**
     * A value of zero means the timer is idle, and tick counts down only the non-zero timers.
     */
    private var fatherTimer: Long = 0
    private var flightTimer: Long = 0
    private var motherTimer: Long = 0

    val village: VillageArena
        get() {
            return (landscape as VillageLandscape).villageArena
        }

    /**
     * Null when the location state has no current info.
     */
    private val climate: Climate?
        get() {
            val climateHolder = landscape.context.locationState.getCurrentInfo()
            return climateHolder?.getClimate()
        }

    // counts down the three timers and launches the matching script when one expires
    private fun tick(delta: Long) {
        if (fatherTimer != 0L) {
            fatherTimer -= delta
            if (fatherTimer <= 0) {
                fatherTimer = 0
                // Arrival needs an idle father, daytime and the warm season. A skip re-arms the
                // timers, and the return also skips the flight and mother checks for this frame.
                if (father.script != null || isNightTime() || !isWarmSeason) {
                    // skip and wait for next period
                    scheduleNext()
                    return
                }
                // Reschedules only when the task reports that it did not finish.
                father.runScriptLoaded(StorkArrival(this), { task -> if (!task.isFinished) scheduleNext() })
            }
        }

        if (flightTimer != 0L) {
            flightTimer -= delta
            if (flightTimer <= 0) {
                flightTimer = 0
                if (father.script != null || isNightTime()) {
                    scheduleNext()
                    return
                }
                // The chance of flipX is 80% outside the warm season and 10% inside it.
                var flipX = Random.nextFloat() < 0.8f
                if (isWarmSeason) {
                    // in warm season flights are much rarer
                    flipX = Random.nextFloat() < 0.1f
                }
                father.runScriptLoaded(StorkFather(flipX), { task -> if (!task.isFinished) scheduleNext() })
            }
        }

        if (motherTimer != 0L) {
            motherTimer -= delta
            if (motherTimer <= 0) {
                motherTimer = 0
                // skip if stork is busy or its night time
                if (mother.script != null || isNightTime()) {
                    resetMotherTimer()
                    return
                }

                mother.runScriptLoaded(StorkMother(this), { task -> if (!task.isFinished) resetMotherTimer() })
                // Launching the mother script ends this tick.
                return
            }
        }
    }

    /**
     * True in spring after the climate's 1/3 spring time, throughout summer, and in autumn before
     * the 1/3 autumn time. It is false when there is no climate.
     */
    private val isFlyingSeason: Boolean
        get() {
            val climate = this.climate ?: return false
            val time = landscape.context.time.getLocalTime()
            val season = landscape.context.momentEvent.getSeasonId()
            val springTime = climate.getSeasonTime("spring", 1f / 3)
            val autumnTime = climate.getSeasonTime("autumn", 1f / 3)
            return season == "spring" && springTime != null && TimeUtil.compareTime(time, springTime, false) > 0 || season == "summer" || season == "autumn" && autumnTime != null && TimeUtil.compareTime(time, autumnTime, false) < 0
        }

    /**
     * True throughout spring, and in summer before the climate's 2/3 summer time. It is false when
     * there is no climate.
     */
    private val isWarmSeason: Boolean
        get() {
            val climate = this.climate ?: return false
            val time = landscape.context.time.getLocalTime()
            val summerTime = climate.getSeasonTime("summer", 2f / 3)
            val season = landscape.context.momentEvent.getSeasonId()
            return season == "spring" || season == "summer" && summerTime != null && TimeUtil.compareTime(time, summerTime, false) < 0
        }

    private fun isNightTime(): Boolean {
        val time = landscape.context.time.getLocalTime()
        // Hours 23 and 0 through 6 count as night, so 06:59 is night; the sky reporting night also
        // counts.
        return TimeUtil.getHour(time) >= 23 || TimeUtil.getHour(time) <= 6 || landscape.context.sky.isNight()
    }

    private fun scheduleNext() {
        // The father's arrival is scheduled only in the warm season, while the flight timer is
        // always re-armed.
        if (isWarmSeason) {
            resetFatherTimer()
        }
        resetFlightTimer()
    }

    private fun resetFatherTimer() {
        var rand = Random.nextFloat()
        rand *= 5.toFloat()
        // The delay is uniform in [0, 5) minutes; for example, a draw of 0.5 gives 2.5 * 60000 =
        // 150000 ms. A draw of exactly 0 leaves the timer idle.
        fatherTimer = (rand * 60 * 1000).toLong()
    }

    private fun resetFlightTimer() {
        // Up to 15 minutes outside the warm season and up to 5 minutes inside it; for example, a
        // draw of 0.2 gives 180000 ms or 60000 ms.
        var delay = 15 * Random.nextFloat() * 60 * 1000
        flightTimer = delay.toLong()
        if (isWarmSeason) {
            // in warm season we wait much less
            delay = 5 * Random.nextFloat() * 60 * 1000
            flightTimer = delay.toLong()
        }
    }

    private fun resetMotherTimer() {
        var rand = Random.nextFloat()
        rand *= 5.toFloat()
        motherTimer = (rand * 60 * 1000).toLong()
    }

    fun createLoadTask(): Task2? {
        // Passes through whatever the nest's loadAsync returns.
        return nest.loadAsync()
    }

    override fun doDetach() {
        stage.renderer.ticker.onTick.unsubscribe(this::tick)
        // The nest is removed here but disposed only in onDispose, so it can be attached again.
        container.removeChild(nest)
        if (this::father.isInitialized) {
            container.removeChild(father)
            if (!father.isDisposed) {
                father.dispose()
            }
        }
        if (this::mother.isInitialized) {
            container.removeChild(mother)
            if (!mother.isDisposed) {
                mother.dispose()
            }
        }
    }

    override fun onDispose() {
        log("StorksPart.dispose()")
        if (!nest.isDisposed) {
            nest.dispose()
        }
    }

    override fun doInit() {
        log("StorksPart.doInit()")
        nest = ChicksStork(this)
    }

    fun createStorksLoadTask(): Task2 {
        val task = CompositeTask()
        task.addOrNot(nest.loadAsync())
        // Needs doAttach to have run first, or reading the lateinit father and mother throws.
        task.addOrNot(father.loadAsync())
        task.addOrNot(mother.loadAsync())
        return task
    }

    override fun doAttach() {
        if (nest.isDisposed) {
            // A disposed nest cannot be reattached.
            throw IllegalArgumentException("Failed requirement.")
        }
        container.addChild(nest)

        father = FatherStork(village)
        container.addChild(father)

        mother = FatherStork(village)
        // The mother ends up at 0.25 * 0.8 = 0.2 scale.
        mother.scale = mother.scale * 0.8f
        container.addChild(mother)

        // The nest script and the mother's visits start only in the warm season, and never in
        // skip-intro, test or debug mode.
        if (!CoreConfig.settings.skipIntro && isWarmSeason && !CoreConfig.isTest && !CoreConfig.isDebug) {
            nest.start()
            resetMotherTimer()
        }

        // Flights are scheduled in both the flying season and the warm season, under the same mode
        // checks.
        if (!CoreConfig.settings.skipIntro && !CoreConfig.isTest && !CoreConfig.isDebug && (isFlyingSeason || isWarmSeason)) {
            scheduleNext()
        }

        stage.renderer.ticker.onTick.subscribe(this::tick)
    }

    /**
     * Poses all three storks at fixed positions and animation frames without running any script.
     * It requires doAttach to have created the parents.
     */
    fun placeStorks() {
        DisplayUtils.addOrRemoveChild(container, nest, true)
        nest.showActor()
        nest.isVisible = true
        nest.worldPosition = ChicksStork.nestPosition
        nest.setAnimationFrame("feed", 28)

        father.showActor()
        father.isVisible = true
        father.worldPosition = StorkArrival.flyInPosition
        father.setAnimationFrame("feed", 28)

        mother.showActor()
        mother.isVisible = true
        mother.direction = 1
        mother.worldPosition = StorkMother.motherPosition
        mother.setAnimationFrame("mother/after_fly_in", 23)
    }

    companion object {
        private val idleNames = StringUtil.getStringsRange("idle_", 4, 1)
    }
}
