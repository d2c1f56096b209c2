/*
 * Builds the front-land part at construction from a ground layer and an agava layer, both created
 * with 10 as their second argument; doInit adds nothing further.
 */
package yo.nativeland.seaside

import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.GroundPart
import yo.lib.mp.gl.landscape.parts.GroundPart2

class FrontLand: LandscapePart("frontLand_mc") {
    init {
        width = 250f

        val groundPart = GroundPart("ground_mc", 10f, 250f)
        groundPart.width = 250f
        add(groundPart)

        // The agava layer is narrower (200) than the part and its ground (250).
        val part = GroundPart2("agava_mc", 10f)
        part.width = 200f
        add(part)
    }

    override fun doInit() {
    }

    companion object
}
