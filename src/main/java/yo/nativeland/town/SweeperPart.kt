/*
 * Shows either a sweeper figure or an Angel subpart, depending on whether moment hour 2 is
 * enabled. The sweeper is hidden while the context monitor is active. updateSweeper runs on
 * attach, on all or day changes and on every monitor change event. A light-only change just
 * recolors the sweeper and "base" with the ground transform at distance 225.
 */
package yo.nativeland.town

import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart

class SweeperPart(path: String) : LandscapePart(path) {
    private var sweeper: DisplayObject? = null
    private var angelPart: LandscapePart? = null
    private var angelState: String? = null

    override fun doInit() {
        setDistance(270f)
    }

    override fun doDetach() {
        context.monitor.onChange.removeListener(eventListener)
    }

    override fun doContextChange(delta: ContextDelta) {
        if (delta.allChanged || delta.dayChanged) {
            updateSweeper()
        } else if (delta.lightChanged) {
            updateBaseColors()
        }
    }

    override fun doAttach() {
        updateSweeper()
        // Paired with the removal in doDetach.
        context.monitor.onChange.addListener(eventListener)
    }

    private fun updateSweeper() {
        val dobj = checkNotNull(dob)
        val hide = context.monitor.isActive()
        dobj.isVisible = !hide
        val showAngel = context.momentEvent.isHourEnabled(2)
        val state = if (showAngel) "angel" else null
        // angelState holds the last decision, so the Angel part is only created or disposed when
        // hour 2 toggles.
        if (angelState != state) {
            angelState = state
            val angel = if (state == "angel") Angel("angel") else null
            // A freshly built Angel never equals the old part, so on a toggle the old angel is
            // disposed and the new one, if any, is added as a child.
            if (angelPart != angel) {
                angelPart?.dispose()
                angelPart = angel
                angel?.let { add(angel) }
            }
        }
        val sweeper = container.getChildByName("sweeper")
        // The sweeper is visible only when the monitor is inactive and no angel part exists.
        sweeper.isVisible = !context.monitor.isActive() && angelPart == null
        this.sweeper = sweeper
        updateBaseColors()
    }

    private fun updateBaseColors() {
        // This relies on updateSweeper having already stored sweeper.
        if (sweeper!!.isVisible) {
            applyGroundColor(sweeper)
        }
        applyGroundColor(container.getChildByNameOrNull("base"))
    }

    private fun applyGroundColor(child: DisplayObject?) {
        // For a container with a "snow" child, the snow gets the snow transform and its "body"
        // child takes the ground color. Any other object takes the ground color itself. child must
        // be non-null here.
        val dobject = if (child is DisplayObjectContainer) {
            val snow = child.getChildByNameOrNull("snow")
            if (snow != null ) {
                val colorTransform = snow.requestColorTransform()
                context.findColorTransform(colorTransform, 225f, "snow")
                snow.applyColorTransform()
                val container: DisplayObjectContainer? = child
                container!!.getChildByNameOrNull("body")
            } else {
                child
            }
        } else {
            child
        }
        val groundCt = dobject!!.requestColorTransform()
        context.findColorTransform(groundCt, 225f, "ground")
        dobject.applyColorTransform()
    }

    companion object

    private val eventListener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateSweeper()
        }

    }

}
