/*
 * Keeps a house room's door and TV screen in step with the room's light. Light changes arrive
 * through onRoomLightSwitch. It shows the day or night door back and moves the tap handler onto
 * whichever back is now showing. Then it recolors the pieces. load does the first visibility pass
 * and chooses what the TV shows. dispose detaches the tap handler and drops the light
 * subscription.
 */
package yo.nativeland.village.house

import kotlin.random.Random
import rs.core.log
import rs.core.random.RandomUtils
import rs.lib.mp.gl.display.TapListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TouchEvent
import yo.lib.mp.gl.landscape.parts.house.Room
import yo.lib.mp.gl.landscape.parts.house.RoomComponent

class HouseDoor(room: Room) : RoomComponent(room) {

    /**
     * A new value redraws the door at once; the lit door overlay needs both this flag and a lit
     * room.
     */
    var roomLight: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            refreshDoorVisibility()
        }

    private val houseRoot: DisplayObjectContainer
        get() = (room.house as VillageHousePart).root

    private fun findDayDoorBack(): DisplayObject = houseRoot.getChildByName("door_back_day")

    private fun findNightDoorBack(): DisplayObject = houseRoot.getChildByName("door_back_night")

    private fun findDoorPart() = room.house.roomsLight?.getChildByName("door")

    private val tvScreen: DisplayObjectContainer
        get() = houseRoot.getChildByName("tv_screen") as DisplayObjectContainer

    private var activeDoor: DisplayObject? = null

    private fun onRoomLightSwitch(any: Any?) {
        refreshDoorVisibility()
        refresh()
    }

    private val clickHandler = TapListener()

    /**
     * Holds one slot per real channel, since SHOW_COUNT's ordinal is 5, so it lines up with
     * channelNames index for index.
     */
    private val channelWeights = FloatArray(TvChannel.SHOW_COUNT.ordinal)

    /**
     * Rewrites the weights on each call and hands them to RandomUtils.weightedIndex. The result
     * indexes channelNames, so the enum order and the name array must stay aligned.
     */
    private fun pickRandomChannel(): String {
        channelWeights[TvChannel.NEWS.ordinal] = 0.4f
        channelWeights[TvChannel.MOVIE.ordinal] = 0.2f
        channelWeights[TvChannel.FOOTBALL.ordinal] = 0.2f
        channelWeights[TvChannel.NOISE.ordinal] = 0.05f
        channelWeights[TvChannel.PAUSE.ordinal] = 0.05f
        val index = RandomUtils.weightedIndex(channelWeights)
        return channelNames[index]
    }

    private fun refreshDoorVisibility() {
        val night = room.light.lit
        findDoorPart()?.isVisible = night && roomLight
        findNightDoorBack().isVisible = night
        findDayDoorBack().isVisible = !night
        // Detaching first keeps the single handler on one door back at a time.
        if (activeDoor != null) {
            clickHandler.detach()
        }
        val door = if (night) findNightDoorBack() else findDayDoorBack()
        door.isInteractive = true
        activeDoor = door
        clickHandler.attach(door, tapListener)
    }

    private fun showChannel(channelName: String?) {
        val screen = tvScreen
        // Only the child whose name matches stays visible; passing null hides every child that has
        // a name.
        screen.children.forEach {
            it.isVisible = (channelName == it.name)
        }
    }

    init {
        room.light.changeEvent.add(::onRoomLightSwitch)

    }

    override fun load() {
        super.load()
        refreshDoorVisibility()

        // About 70% of loads turn the TV on with a weighted channel; the rest leave the screen
        // blank.
        if (Random.nextFloat() > 0.3f) {
            showChannel(pickRandomChannel())
        } else {
            showChannel(null)
        }
    }

    override fun dispose() {
        if (activeDoor != null) {
            clickHandler.detach()
        }
        room.light.changeEvent.remove(::onRoomLightSwitch)
        super.dispose()
    }

    override fun refresh() {
        findDoorPart()?.setColorTransform(airColorTransform)
        // The day back takes the plain transform, while the door overlay, night back and TV take
        // the air transform.
        findDayDoorBack().setColorTransform(colorTransform)
        findNightDoorBack().setColorTransform(airColorTransform)
        tvScreen.setColorTransform(airColorTransform)
    }

    class DoorTapListener: TapListener.TapHandler() {
        override fun onTap(e: TouchEvent) {
            log("Door.onTap()")
        }
    }

    /**
     * Declared below the init block, so it is set only after init has run; the first attach
     * happens from load.
     */
    private val tapListener = DoorTapListener()

    companion object {
        private val channelNames = arrayOf("news", "movie", "football", "noise", "pause")

        enum class TvChannel {NEWS, MOVIE, FOOTBALL, NOISE, PAUSE, SHOW_COUNT }
    }
}
