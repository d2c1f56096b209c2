/*
 * A landscape actor named flag, drawn as a red quad 1 by 20 vector units and pivoted at its bottom
 * centre.
 */
package yo.nativeland.village

import rs.lib.mp.pixi.Quad
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.core.LandscapeView

class FlagActor(view: LandscapeView) : LandscapeActor(view, Quad().apply {
    setWidth(1 * view.getVectorScale())
    setHeight(20 * view.getVectorScale())
    color = 0xAF1900
    pivotX = getWidth() / 2
    pivotY = getHeight()
}) {
    init {
        name = "flag"
    }
}
