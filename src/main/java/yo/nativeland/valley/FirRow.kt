/*
 * Builds ten winter-aware ground parts named fir0 to fir9, each taking the value at its own index
 * in heights, so fir0 gets 1200 and fir9 gets 500.
 */
package yo.nativeland.valley

import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.GroundPart2

class FirRow() : LandscapePart() {
    init {
        for (i in heights.indices) {
            val height = heights[i]
            var part = GroundPart2("fir$i", height.toFloat())
            part.useWinter = true
            add(part)
        }
    }

    companion object {
        private val heights = doubleArrayOf(1200.0,1000.0,1000.0,1000.0,900.0,700.0,700.0,500.0,600.0,500.0)
    }
}
