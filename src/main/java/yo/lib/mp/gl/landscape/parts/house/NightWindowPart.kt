/*
 * Shows a house window's lit (night) or unlit (day) artwork to match the room light, and lets a
 * tap on the window switch that light. load() finds the window objects by house name under
 * "windows_night" (with optional "front" and "back" children) and "windows_day", places the
 * optional overlay beside the night back, and subscribes to the room light's change event. Each
 * change runs updateVisibility, which swaps the lit and unlit objects and then calls refresh for
 * tinting and tap enabling. Taps reach NightWindowClickListener, which lets the overlay consume
 * them before toggling the light. unload and dispose undo the subscription and the overlay
 * placement.
 */
package yo.lib.mp.gl.landscape.parts.house

import rs.core.event.ObjectEventListener
import rs.lib.mp.gl.display.TapListener
import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.TouchEvent

class NightWindowPart(room: Room, name: String) : RoomComponent(room) {
    private val houseName: String = name
    private lateinit var nightHostBackMc: DisplayObjectContainer
    private lateinit var nightBackMc: DisplayObjectContainer
    private var dayBackMc: DisplayObjectContainer? = null
    /**
     * True from the start of load until unload; the overlay setter uses it to tell whether the old
     * overlay is still a child of nightHostBackMc.
     */
    private var active: Boolean = false
    private var frontMc: DisplayObjectContainer? = null

    /**
     * A replacement is only detached from the display here; the new overlay is added and sized on
     * the next load.
     */
    var overlay: WindowOverlay? = null
        set(value) {
            val old = field
            if (old != null && active) {
                nightHostBackMc.removeChild(old)
            }
            field = value
        }
    /**
     * Holds the last state given to setInteractiveState, so listeners are attached or detached
     * only when the state really changes.
     */
    private var interactive = false

    private val dayClicks = TapListener()
    private val frontClicks = TapListener()
    private val nightClicks = TapListener()

    /**
     * May be null if roomsLight is absent or has no child with this house's name.
     */
    private fun findHouseMc(): DisplayObject? = house.roomsLight?.getChildByName(houseName)

    private fun playSwitchSound(on: Boolean) {
        val landscapeView = room.house.landscapeView
        val soundManager = landscapeView.context.soundHandle ?: return
        var x = Point2(0f, 0f)
        x = nightBackMc.localToGlobal(x)
        x = landscapeView.getContainer().globalToLocal(x)
        // Maps the window's x from 0..width onto -1..1; for example, x = width/4 gives 0.25 * 2 -
        // 1 = -0.5, a pan to the left.
        val panning = x.data[0] / landscapeView.width * 2f - 1
        soundManager.play("core/light_switch", 0.1f, panning, 0)
    }

    private fun updateVisibility() {
        val lit = room.light.lit
        findHouseMc()?.isVisible = lit
        frontMc?.isVisible = lit
        nightBackMc.isVisible = lit
        overlay?.isVisible = lit
        dayBackMc?.isVisible = !lit
        // Runs after the visibility swap so the tints and tap enabling follow the new lit state.
        refresh()
    }

    /**
     * set windows back mc interactive, needed to react to user click, which is a lit switch
     */
    private fun setInteractiveState(v: Boolean) {
        if (interactive != v) {
            interactive = v
            frontMc?.isInteractive = v
            nightBackMc.isInteractive = v
            dayBackMc?.isInteractive = v
            if (v) {
                frontMc?.let { frontClicks.attach(it, clickListener) }
                nightClicks.attach(nightBackMc, clickListener)
                dayBackMc?.let { dayClicks.attach(it, clickListener) }
            } else {
                // frontClicks was attached only when frontMc existed, so detach is skipped
                // otherwise.
                if (frontMc != null) frontClicks.detach()
                nightClicks.detach()
                if (dayClicks.isAttached()) dayClicks.detach()
            }
        }
    }

    override fun load() {
        active = true
        val windowsNight = house.getContainer().getChildByNameOrNull("windows_night") as DisplayObjectContainer?
        if (windowsNight == null) {
            throw IllegalStateException("windowsNight is null, house=${house.name}, landscape=${room.house.landscape.info?.id}")
        }

        val front = windowsNight.getChildByNameOrNull("front") as DisplayObjectContainer?
        if (front != null) {
            frontMc = front.getChildByNameOrNull(houseName) as DisplayObjectContainer?
        }

        // Falls back to windowsNight itself when there is no "back" child; the overlay is later
        // added to this same container.
        nightHostBackMc = windowsNight.getChildByNameOrNull("back") as DisplayObjectContainer? ?: windowsNight
        nightBackMc = nightHostBackMc.getChildByNameOrNull(houseName) as DisplayObjectContainer?
            ?: throw IllegalStateException("backMc is null, name=$houseName")

        val windowsDay = house.getContainer().getChildByNameOrNull("windows_day") as DisplayObjectContainer?
        if (windowsDay != null) {
            dayBackMc = windowsDay.getChildByNameOrNull(houseName) as DisplayObjectContainer?
        }
        overlay?.let {
            val second = it

            nightHostBackMc.addChild(second)
            // The overlay takes the night back's position and size and is shown only while the
            // light is lit.
            second.x = nightBackMc.x
            second.y = nightBackMc.y

            val size = DisplayUtils.getWidth(nightBackMc)
            second.setSize(size, DisplayUtils.getHeight(nightBackMc))
            second.isVisible = room.light.lit
            second.onShow()
        }
        // Subscribes before the first updateVisibility so later light changes keep the objects in
        // step.
        room.light.changeEvent.add(dayNightListener)
        updateVisibility()
    }

    override fun unload() {
        room.light.changeEvent.remove(dayNightListener)
        overlay?.let {
            nightHostBackMc.removeChild(it)
            it.onHide()
        }
        // Cleared after the overlay is removed, so a later overlay assignment does not try to
        // remove it again.
        active = false
        setInteractiveState(false)
    }

    override fun dispose() {
        room.light.changeEvent.remove(dayNightListener)
        overlay?.dispose()
        overlay = null
    }

    override fun onVisibilityChanged(visible: Boolean) {
        // The overlay plays only while this component is visible.
        overlay?.isPlay = visible
    }

    override fun refresh() {
        // When lit, the lit objects get airColorTransform; when unlit, only the day back is
        // tinted, with colorTransform.
        if (room.light.lit) {
            findHouseMc()?.setColorTransform(airColorTransform)
            frontMc?.setColorTransform(airColorTransform)
            nightBackMc.setColorTransform(airColorTransform)
            overlay?.setColorTransform(airColorTransform)
        } else {
            dayBackMc?.setColorTransform(colorTransform)
        }

        // Taps are enabled at a light level of 0.7 or lower; for example, 0.7 enables them and
        // 0.71 disables them.
        setInteractiveState(room.house.lightLevel <= 0.7f)
    }

    class NightWindowClickListener(private val room: Room, private val window: NightWindowPart) : TapListener.TapHandler() {
        override fun onTap(e: TouchEvent) {
            // The requested state is the opposite of the current one.
            val on = !room.light.lit
            val handled = window.overlay?.handleClick(on)
            // handled is null when there is no overlay; only an explicit true stops the sound and
            // the state change.
            if (handled == true) {
                return
            }

            window.playSwitchSound(on)
            room.light.setForcedState(on)
        }
    }

    private val clickListener = NightWindowClickListener(room, this)

    /**
     * The same instance is passed to add and remove, so unsubscribing finds it.
     */
    private val dayNightListener = object : ObjectEventListener<Any?> {
        override fun onEvent(e: Any?) {
            updateVisibility()
        }
    }
}
