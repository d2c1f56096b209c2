/*
 * Layout box holding a landscapeNest that is set after construction; landscape reads that nest's
 * landscape, so both throw until it is set.
 */
package yo.lib.mp.gl.view.screen

import rs.lib.mp.gl.display.LayoutBox
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView2

abstract class LandscapeScreenBase : LayoutBox() {
    lateinit var landscapeNest: LandscapeView2

    val landscape: Landscape
        get() {
            return landscapeNest.landscape
        }
}
