/*
 * Builds the back-land part 300 wide, with a ground layer and a "trees_mc" layer; the trees use
 * 300 as their constructor argument.
 */
package yo.nativeland.seaside

import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.GroundPart
import yo.lib.mp.gl.landscape.parts.GroundPart2

class SeasideBackLand: LandscapePart("backLand_mc") {
    init {
        width = 300f
        add(GroundPart("ground_mc", 150f, 300f))
        add(GroundPart2("trees_mc", 300f))
    }

    companion object
}
