/*
 * Adds one GroundPart2 per entry in mountainHeights, named mountain1_mc through mountain5_mc,
 * using each value both as the constructor argument and as the width.
 */
package yo.nativeland.seaside

import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.GroundPart2

class Mountains: LandscapePart("mountains_mc") {
    init {
        var i = 0
        val heights = mountainHeights
        val length = heights.size

        while (i < length) {
            val height = heights[i]
            // Incrementing before the name is built makes names 1-based, e.g. height 1000 pairs
            // with "mountain1_mc".
            i += 1
            var name = "mountain" + i + "_mc"
            val p = GroundPart2(name, height)
            p.width = height
            add(p)
        }
    }

    companion object {
        private var mountainHeights = floatArrayOf(1000f, 2000f, 5000f, 7000f, 10000f)
    }
}
