/*
 * Builds a container of four hill layers named hill1_mc to hill4_mc, each a winter-enabled
 * GroundPart2 that takes its distance from the distances table.
 */
package yo.nativeland.classic

import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.GroundPart2

class DistantHills : LandscapePart("distantHills_mc") {
    companion object {
        private val distances = floatArrayOf(3000f, 9000f, 15000f, 20000f)
    }

    /**
     * Creates hill1_mc through hill4_mc in array order.
     */
    init {
        for ((index, distance) in distances.withIndex()) {
            val name = "hill" + (index + 1) + "_mc"
            val hill = GroundPart2(name, distance)
            hill.setDistance(distance)
            hill.useWinter = true
            this.add(hill)
        }
    }
}
