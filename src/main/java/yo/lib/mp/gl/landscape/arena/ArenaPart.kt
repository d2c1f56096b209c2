package yo.lib.mp.gl.landscape.arena

import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.model.landscape.LandscapeInfoDelta

/**
 * Landscape part that keeps a reference to the arena it belongs to.
 */
abstract class ArenaPart(val baseArena: ArenaLandscape) : Landscape() {
    private val infoListener = ObjectEventListener<DeltaEvent> { e -> onInfoChanged(e.delta as LandscapeInfoDelta) }

    override fun onAttach() {
        super.onAttach()
        info?.onChange?.addListener(infoListener)
    }

    override fun onDetached() {
        info?.onChange?.removeListener(infoListener)
        super.onDetached()
    }

    /** Runs when the landscape's info (its custom settings among it) changes while it is attached. */
    protected open fun onInfoChanged(delta: LandscapeInfoDelta) {
    }
}
