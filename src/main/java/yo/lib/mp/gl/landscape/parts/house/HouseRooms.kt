/*
 * Drives a house's lit windows and its tints: it owns a list of Room objects, rolls each room's
 * light threshold and hours, feeds the lights the hour of day and recolours the body, awning,
 * neon, night illumination, snow and rooms from the context. A full context change runs refresh,
 * which re-rolls room states, pushes the hour and reapplies colours in that order. Day, moment and
 * light changes run only their own step. Attach loads room children and refreshes, detach unloads
 * them, and dispose removes the door before disposing rooms.
 */
package yo.lib.mp.gl.landscape.parts.house

import kotlin.random.Random
import rs.core.FloatRange
import rs.core.random.RandomUtils
import rs.core.severe
import rs.core.time.TimeController
import rs.core.time.TimeUtil
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.StageRenderer
import rs.core.task.CompositeTask
import rs.core.task.Task2
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart

open class HouseRooms(path: String, distance: Float, modelId: String? = null) : LandscapePart(path, modelId) {
    var roomsLight: DisplayObjectContainer? = null
        private set

    private var snow: DisplayObject? = null
    /**
     * Date of the last room re-roll; updateRoomStates skips its work while TimeUtil.compare
     * reports this equal to the moment's date, and setting it to 0 clears it.
     */
    private var lastUpdateTime = 0L

    val rooms = ArrayList<Room>()
    val roomFactory = RoomFactory(this)

    private var lightFactor = 1f
    /**
     * House brightness, copied from sky.brightness in updateColors; each RoomLight compares it
     * with its threshold to decide whether it is dark.
     */
    var lightLevel = 1f
        private set
    protected val colorTransform = ColorUtil.createColorTransform()
    protected val airColorTransform = ColorUtil.createColorTransform()

    init {
        super.setDistance(distance)
    }

    override fun doContextChange(delta: ContextDelta) {
        if (delta.allChanged) {
            val momentDelta = delta.momentDelta
            if (momentDelta != null) {
                val locationDelta = momentDelta.locationDelta
                // A new location clears the stored date, so the refresh below re-rolls every
                // room's threshold and hours instead of keeping those of the old place.
                if (locationDelta != null && locationDelta.locationChanged) {
                    lastUpdateTime = 0L
                }
            }

            refresh()
        } else {
            // Outside a full change, each kind of change runs only its own step: a new day
            // re-rolls the rooms, a new moment resends the hour and a light change recolours.
            if (delta.dayChanged) {
                updateRoomStates()
            }

            if (delta.momentDelta?.momentChanged == true) {
                refreshRoomTime()
            }

            if (delta.lightChanged) {
                applyColors()
            }

        }
    }

    override fun doAttach() {
        // Rooms load their children before the refresh, so the recolouring reaches loaded windows;
        // the cleared date forces a re-roll.
        initRooms(getContainer())
        lastUpdateTime = 0L
        refresh()
    }

    /**
     * Order matters: the new hours are in place before applyRoomTime calls update on each light,
     * and applyColors then sets lightLevel and updates each light again with the new brightness.
     */
    private fun refresh() {
        updateRoomStates()
        refreshRoomTime()
        applyColors()
    }

    private fun applyColors() {
        // The plain tint and its "light" variant are filled for this distance; the variant goes to
        // neon and night illumination at night and to every room as its air tint.
        getContext().findColorTransform(this.colorTransform, this.getDistance())
        getContext().findColorTransform(this.airColorTransform, this.getDistance(), "light")

        val sky = getContext().sky
        val isNight = sky.isNight()

        val awning = getContainer().getChildByNameOrNull("awning")
        if (awning != null) {
            val awningClip = awning as DisplayObjectContainer
            awningClip.isInteractive = false
            awning.setColorTransform(this.colorTransform)
        }

        val neon = getContainer().getChildByNameOrNull("neon")
        if (neon != null) {
            applyNeonColor(neon, colorTransform, airColorTransform, isNight)
        }

        // Night illumination is shown only at night and takes the "light" tint then; by day it is
        // hidden and keeps its last tint.
        val nightIllumination = getContainer().getChildByNameOrNull("nightIllumination")
        if (nightIllumination != null) {
            nightIllumination.isVisible = isNight
            if (isNight) {
                nightIllumination.setColorTransform(airColorTransform)
            }
        }

        // sky.brightness becomes lightLevel here; this call throws IllegalStateException when the
        // container has no "body" child.
        updateColors(colorTransform, airColorTransform, sky.brightness)

        val snowLocal = snow
        if (snowLocal != null) {
            // Snow shows only when the season id is "winter"; a missing id gives "" and hides it.
            // It gets the "snow" tint either way.
            snowLocal.isVisible = season == "winter"
            val ct = snowLocal.requestColorTransform()
            getContext().findColorTransform(ct, this.getDistance(), "snow")
            snowLocal.applyColorTransform()
        }

        onColorsChanged(colorTransform, airColorTransform, isNight)
    }

    private fun resetRoomLights(room: Room) {
        randomizeThreshold(room)
        initRoomTimes(room)
    }

    /**
     * A neon without children takes a whole tint, the plain one by day and the "light" one at
     * night, and the chosen array must not be null. A neon container needs "day" and "night"
     * children instead, shows exactly one of them and tints only that one.
     */
    protected fun applyNeonColor(neon: DisplayObject, colorTransform: FloatArray?, airColorTransform: FloatArray?, isNight: Boolean) {
        if (neon !is DisplayObjectContainer || neon.children.size == 0) {
            var filter = colorTransform
            val ct = neon.requestColorTransform()
            if (isNight) {
                filter = airColorTransform
            }

            ColorUtil.copy(filter ?: throw IllegalStateException("Required value was null."), ct)
            neon.applyColorTransform()
        } else {
            val day = neon.getChildByName("day")
            day.isVisible = !isNight
            if (day.isVisible) {
                day.setColorTransform(colorTransform)
            }

            val night = neon.getChildByName("night")
            night.isVisible = isNight
            if (night.isVisible) {
                night.setColorTransform(airColorTransform)
            }
        }
    }

    /**
     * Type 2 rooms get a random threshold but keep the hours set on the room; with the default NaN
     * hours the light counts the room as outside its window and stays off.
     */
    private fun resetSpecialRoom(room: Room) {
        randomizeThreshold(room)
        val light = room.light
        light.timeWake = room.wakeTime
        light.timeSleep = room.sleepTime
    }

    override fun isVisible(): Boolean {
        return super.isVisible()
    }

    override fun setVisible(visible: Boolean) {
        super.setVisible(visible)


        // Every room is shown or hidden with the house; addRoom does the same for rooms added
        // later.
        var i = 0
        val n = this.rooms.size
        while (i < n) {
            this.rooms[i].setVisible(visible)
            ++i
        }
    }

    override fun doDetach() {
        detachRooms()
    }

    override fun onDispose() {
        removeDoor()
        disposeRooms()
    }

    override fun doInit() {
        resetRoomsState()
        initParts()
    }

    fun addRoom(room: Room) {
        // A new room takes the house's current visibility; Room calls this from its constructor,
        // so each Room joins the list as it is made.
        room.setVisible(this.isVisible())
        this.rooms.add(room)
    }

    protected fun initRooms(container: DisplayObjectContainer) {
        this.roomsLight = container.getChildByNameOrNull("rooms_light") as DisplayObjectContainer?
        this.setSnow(container.getChildByNameOrNull("snow"))

        var i = 0
        val n = this.rooms.size
        while (i < n) {
            this.rooms[i].loadChildren()
            ++i
        }
    }

    protected fun detachRooms() {
        this.roomsLight = null

        var i = 0
        val n = this.rooms.size
        while (i < n) {
            this.rooms[i].unloadChildren()
            ++i
        }
    }

    private fun disposeRooms() {
        var i = 0
        val n = this.rooms.size
        while (i < n) {
            // Marks each room disposed, which stops its light from re-arming its on/off timer.
            this.rooms[i].disposeChildren()
            ++i
        }
    }

    protected open fun onRoomsReset() {
    }

    private fun resetRoomsState() {
        onRoomsReset()
    }

    protected open fun initRoomTimes(room: Room) {
        val light = room.light
        // The wake hour falls in 6–10 and the sleep hour in 20–25, wrapped past midnight by % 24,
        // so 24.5 becomes 0.5. About one light in twenty ignores its sleep period.
        light.timeWake = RandomUtils.randomIn(wakeTimeRange) % 24f
        light.timeSleep = RandomUtils.randomIn(sleepTimeRange) % 24f
        light.ignoreSleep = Random.nextFloat() < 0.05f
    }

    protected open fun onColorsChanged(colorTransform: FloatArray, airColorTransform: FloatArray, isNight: Boolean) {
    }

    private fun randomizeThreshold(room: Room) {
        // The threshold lands in (0.4, 0.7]: a roll of 0.5 gives 0.7 − 0.15 = 0.55, so that light
        // can turn on once lightLevel drops below 0.55.
        room.light.setThreshold((0.7f - Random.nextFloat() * 0.3).toFloat())
    }

    private fun updateRoomStates() {
        val momentEvent = this.getContext().momentEvent
        val time = momentEvent.getDate()
        // The whole re-roll is skipped when the stored date matches the moment's date; otherwise
        // the date is stored before the rooms are reset.
        if (TimeUtil.compare(this.lastUpdateTime, time) == 0L) {
        } else {
            this.lastUpdateTime = time

            var i = 0
            val n = this.rooms.size
            while (i < n) {
                val room = this.rooms[i]
                // Type 1 gets a random threshold and random hours, and type 2 a random threshold
                // with the room's own hours; any other type is only reported and left as is.
                when (room.type) {
                    2 -> this.resetSpecialRoom(room)
                    1 -> resetRoomLights(room)
                    else -> severe("Unexpected room type: " + room.type)
                }

                ++i
            }
        }
    }

    private fun refreshRoomTime() {
        applyRoomTime(getContext().time.getHoursOfDay())
    }

    private fun applyRoomTime(time: Float) {
        var i = 0
        val n = this.rooms.size
        while (i < n) {
            val light = this.rooms[i].light
            light.setTime(time)
            light.update()
            ++i
        }
    }

    fun updateColors(ct: FloatArray, airCt: FloatArray, lightLevel: Float) {
        val body = getContainer().getChildByNameOrNull("body") ?: throw IllegalStateException("body missing")
        body.setColorTransform(ct)
        // lightLevel is stored before the rooms are recoloured, because Room.updateColors calls
        // RoomLight.update, which reads it.
        this.lightLevel = lightLevel

        var i = 0
        val n = this.rooms.size
        while (i < n) {
            this.rooms[i].updateColors(ct, airCt)
            ++i
        }
    }

    protected fun setSnow(snow: DisplayObject?) {
        if (this.snow == snow) {
            return
        }

        this.snow = snow
    }

    protected val season: String
        get() = getContext().momentEvent.getSeasonId() ?: ""

    val clock: TimeController
        get() = getContext().renderer.ticker

    companion object {
        private val sleepTimeRange = FloatRange(20.0F, 25.0F)
        private val wakeTimeRange = FloatRange(6.0F, 10.0F)
    }

    /**
     * The house's own display (the culture's house symbol, set once the preload is in); [buildDisplay]
     * wraps it as the part's content.
     */
    var rootContainer: DisplayObjectContainer? = null

    private var preloaded = false

    /** Whether the preload task finished and [onPreloadComplete] ran. */
    fun isPreloaded(): Boolean = preloaded

    /** The renderer a house's sprite tree loads on. */
    protected val dobTree: StageRenderer
        get() = landscape.renderer

    /** The part's content when the scene holds none of its name; null leaves it to the scene. */
    protected open fun buildDisplay(): DisplayObject? = null

    override fun getContent(): DisplayObject? = buildDisplay()

    /** The house's preload runs [onPreloadComplete] when it finishes, before the house is shown. */
    override fun collectPreloadTask(): Task2? {
        // The composite is made only when the house or a child has a task, so null means there is
        // nothing to preload.
        var task: CompositeTask? = null
        val own = createPreloadTask()
        if (own != null) {
            // The finish callback marks the house preloaded and passes the house's own task, not
            // the composite, to onPreloadComplete.
            own.onFinishCallbackFun = {
                preloaded = true
                onPreloadComplete(own)
            }
            task = CompositeTask().also { it.add(own) }
        }
        for (child in children) {
            val childTask = child.collectPreloadTask() ?: continue
            if (task == null) task = CompositeTask()
            task.add(childTask)
        }
        return task
    }

    protected open fun onPreloadComplete(preloadTask: Task2) {
    }

    /** Parts the house adds to itself once built (a chimney's smoke). */
    protected open fun initParts() {
    }

    protected open fun onEnable() {
    }

    override fun setEnabled(value: Boolean) {
        super.setEnabled(value)
        if (value) onEnable()
    }

    /** Takes the door out of the house's display when the house goes. */
    protected open fun removeDoor() {
    }
}
