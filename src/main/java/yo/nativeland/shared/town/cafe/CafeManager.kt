/*
 * Tracks a cafe's chairs, tables and lit state for one street. The constructor subscribes to the
 * landscape context; on each change the lit flag is recomputed from the hour of day, and
 * changeEvent fires only when that flag flips, while a day change reapplies the hours to the
 * attached Room. pickChair hands out chairs at random, hideVases hides table vases by season and
 * chance, and getLightLevel reads an hour curve chosen by weekday. removeListener must be called
 * to detach from the context.
 */
package yo.nativeland.shared.town.cafe

import kotlin.random.Random
import rs.core.FloatRange
import rs.core.event.DeltaEvent
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.severe
import rs.core.time.TimeText
import rs.core.time.TimeUtil
import rs.lib.mp.interpolator.InterpolatorPoint
import rs.lib.mp.interpolator.FloatInterpolator
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.parts.house.Room
import yo.nativeland.shared.town.street.StreetLife

class CafeManager(
    private val streetLife: StreetLife
) {
    var containerName: String? = null
    /**
     * true, when cafe is open
     */
    var isLit = false
        private set
    private var house: Room? = null
    @JvmField
    var changeEvent = FunctionSignal<Any?>()
    @JvmField
    var timer = FloatRange(30000f, 60000f)
    private var lightStart = 9f
    private var lightIntensity = 1f
    private val tables = ArrayList<CafeTable>()
    val chairs = ArrayList<CafeChairLocation>()
    /**
     * A day change reapplies the house hours even when the lit state stays the same.
     */
    private val landscapeListener = ObjectEventListener<Any?> { e ->
        val delta = (e as DeltaEvent).delta as ContextDelta
        if (delta.dayChanged) {
            updateHouse()
        }
        val daylight = computeDaylight()
        if (daylight == isLit) return@ObjectEventListener
        isLit = daylight
        changeEvent.fire(null)
    }

    init {
        streetLife.getContext().changeEvent.addListener(landscapeListener)

        // The flag is set directly here, so construction does not fire changeEvent.
        isLit = computeDaylight()
    }

    private fun computeDaylight(): Boolean {
        // The same two values are written to the Room as wakeTime and sleepTime in
        // applyHouseSettings.
        return TimeText.isInHourRange(streetLife.getContext().time.getHoursOfDay(), this.lightStart, this.lightIntensity)
    }
    /**
     * Counts the chairs that have an occupant; pickChair subtracts this count from the total.
     */
    private fun countOccupiedChairs(): Int {
        val size = chairs.size
        var freeChairs = 0

        for (i in 0..<size) {
            val chair = chairs[i]
            if (chair.occupant == null) continue
            freeChairs++
        }

        return freeChairs
    }

    val chairCount: Int
        get() {
            return chairs.count()
        }

    val seatPair: Array<CafeChairLocation>
        get() {
            // Needs at least three chairs, otherwise this throws IndexOutOfBoundsException.
            return arrayOf(chairs[1], chairs[2])
        }
    val chairList: ArrayList<CafeChairLocation>
        get() {
            // Returns the live list, so changes made by callers show up in the manager.
            return this.chairs
        }

    fun isWarmWeather(): Boolean {
        val weather = streetLife.getContext().weather
        val feelsLike = weather.feelsLike.get()
        val sky = weather.sky
        val rain = sky.precipitation
        return !rain.isRain() && !rain.isSnow() && feelsLike >= -5
    }

    fun pickChair(onlyFree: Boolean): CafeChairLocation? {
        if (!onlyFree) {
            // Any chair, busy or not, is equally likely; with an empty list index 0 is still read,
            // which throws.
            val freeChairs = (chairs.size * Random.nextDouble()).toInt()
            return chairs[freeChairs]
        }

        val busyChairs = countOccupiedChairs()
        val freeChairs = chairs.size - busyChairs

        // pick free chair if any
        if (freeChairs == 0) return null
        // index selects the k-th free chair. With chairs [busy, free, free] and a draw of 0.7,
        // index is 1: the busy chair is skipped, the first free chair counts index down to 0, and
        // the second free chair is returned.
        var index = (freeChairs * Random.nextDouble()).toInt()
        val size = chairs.size
        for (i in 0..<size) {
            val chair = chairs[i]
            if (chair.occupant != null) continue
            if (index == 0) return chair
            index--
        }
        severe("randomiseChair(), unexpected code reach")
        return null
    }

    fun setHouse(v: Room) {
        // Setting the same Room again does not reapply its settings.
        if(this.house == v) return
        this.house = v
        applyHouseSettings()
    }

    private fun updateHouse() {
        if(house != null) {
            applyHouseSettings()
        }
    }

    private fun applyHouseSettings() {
        // Throws IllegalStateException when no Room has been set; updateHouse guards against that
        // case.
        val room = checkNotNull(house)
        room.sleepTime = lightIntensity
        room.wakeTime = lightStart
    }

    fun addChair(chair: CafeChairLocation) {
        chairs.add(chair)
        // Each chair is also registered with the street life as a location.
        streetLife.registerLocation(chair)

    }

    fun addTable(table: CafeTable) {
        tables.add(table)
    }

    fun hideVases() {
        val streetLife = streetLife
        var container: DisplayObjectContainer = streetLife.container
        val containerName1 = containerName
        if (containerName1 != null) {
            // The cast throws ClassCastException if the named child is not a container; the same
            // holds for each table's child below.
            container = container.getChildByName(containerName1) as DisplayObjectContainer
        }

        val season = streetLife.getContext().momentEvent.getSeasonId()
        val seasonAllowsVase = season != "winter" && season != "naked"
        val size = tables.size
        for (i in 0..<size) {
            val table = tables[i]
            val tableContainer = container.getChildByName(table.name) as DisplayObjectContainer
            val vaseClip: DisplayObject = tableContainer.getChildByName("vase")
            // In the winter or naked season every vase is hidden; otherwise each one is hidden
            // with a 10% chance. Vases are only hidden here and are never shown again.
            if (seasonAllowsVase && Random.nextDouble() >= 0.1) continue
            vaseClip.isVisible = false
        }
    }

    fun releaseChairs() {
        for (chairLocation in chairs) {
            // Only the active flag is cleared; occupants stay set.
            chairLocation.active = false
        }
    }

    fun removeListener() {
        streetLife.getContext().changeEvent.removeListener(landscapeListener)
    }

    fun getLightLevel(): Float {
        val momentModel = streetLife.getContext().momentModel
        // The local weekday (0 Sunday .. 6 Saturday) picks the curve, and the local hour picks the
        // point. For example, generalCurve gives 0.2 at 12h and 0.7 at 13h.
        return when (TimeUtil.getDayOfWeek(momentModel.clock.getLocalTime()) - 1) {
            // Only the values 6, 5 and 0 get their own curve; every other day uses generalCurve.
            6 -> {
                earlyCurve.interpolate(momentModel.clock.getHoursOfDay())
            }

            5 -> {
                lateCurve.interpolate(momentModel.clock.getHoursOfDay())
            }

            0 -> {
                nightCurve.interpolate(momentModel.clock.getHoursOfDay())
            }

            else -> {
                generalCurve.interpolate(momentModel.clock.getHoursOfDay())
            }
        }
    }

    /**
     * The curves map the hour of day to a level from 0 to 1. lateCurve and earlyCurve hold 1 from
     * 20 to 22, while nightCurve peaks at 0.5.
     */
    companion object {
        private val generalCurve = FloatInterpolator(
            arrayOf(
                InterpolatorPoint(0f, 0f),
                InterpolatorPoint(7f, 0f),
                InterpolatorPoint(8f, 0.2f),
                InterpolatorPoint(12f, 0.2f),
                InterpolatorPoint(13f, 0.7f),
                InterpolatorPoint(15f, 0.7f),
                InterpolatorPoint(16f, 0.2f),
                InterpolatorPoint(18f, 0.5f),
                InterpolatorPoint(20f, 0.7f),
                InterpolatorPoint(23f, 0.2f),
            )
        )

        private val lateCurve = FloatInterpolator(
            arrayOf(
                InterpolatorPoint(2f, 0f),
                InterpolatorPoint(8f, 0.2f),
                InterpolatorPoint(12f, 0.2f),
                InterpolatorPoint(13f, 0.7f),
                InterpolatorPoint(15f, 0.7f),
                InterpolatorPoint(16f, 0.2f),
                InterpolatorPoint(17f, 0.2f),
                InterpolatorPoint(18f, 0.7f),
                InterpolatorPoint(20f, 1f),
                InterpolatorPoint(22f, 1f),
                InterpolatorPoint(23f, 0.5f),
            )
        )

        private val earlyCurve = FloatInterpolator(
            arrayOf(
                InterpolatorPoint(2f, 0f),
                InterpolatorPoint(7f, 0f),
                InterpolatorPoint(8f, 0.2f),
                InterpolatorPoint(12f, 0.5f),
                InterpolatorPoint(18f, 0.7f),
                InterpolatorPoint(20f, 1f),
                InterpolatorPoint(22f, 1f),
                InterpolatorPoint(23f, 0.5f),
            )
        )

        private val nightCurve = FloatInterpolator(
            arrayOf(
                InterpolatorPoint(0f, 0f),
                InterpolatorPoint(7f, 0f),
                InterpolatorPoint(8f, 0.2f),
                InterpolatorPoint(12f, 0.5f),
                InterpolatorPoint(18f, 0.5f),
                InterpolatorPoint(20f, 0.2f),
            )
        )
    }
}
