package yo.nativeland.village

import rs.lib.mp.pixi.CircleShape
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.core.Landscape

/**
 * A half-transparent circle of radius 5 named debugDestination.
 */
class DebugDestinationActor(landscape: Landscape) : LandscapeActor(landscape.view, CircleShape().apply {
    setColor(0x4e8c)
    setAlpha(0.5f)
    setRadius(5f)
}) {
    init {
        setName("debugDestination")
    }

}
