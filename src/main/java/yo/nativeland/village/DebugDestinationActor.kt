/*
 * A named landscape actor drawn as a half-transparent circle of radius 5 on the landscape's view.
 */
package yo.nativeland.village

import rs.lib.mp.pixi.CircleShape
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.core.Landscape

class DebugDestinationActor(landscape: Landscape) : LandscapeActor(landscape.view, CircleShape().apply {
    color = 0x4e8c
    alpha = 0.5f
    radius = 5f
}) {
    init {
        name = "debugDestination"
    }

}
