package yo.lib.mp.gl.ui.inspector.phone

import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.gl.ui.TimeLabel

/**
 * The phone inspector's clock: the time of the moment it shows.
 */
class InspectorViewItem : InspectorPart() {
    private val label: TimeLabel by lazy { TimeLabel(inspector.momentModel.clock) }

    override val view: DisplayObject
        get() = label

    override fun onAttach() {
        label.setRunning(true)
    }

    override fun onDispose() {
        label.setRunning(false)
    }
}
