/*
 * Builds five mountain layers, one for each height, and adds the fire smoke after them.
 */
package yo.nativeland.oriental.mountains

import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.GroundPart2

class MountainRange: LandscapePart("mountains_mc") {
    init {
        for (i in heights.indices) {
            val height = heights[i]
            // Names count from one, so index 0 with height 750 becomes mountain1_mc, and each
            // height also serves as the part's width.
            val name = "mountain${i + 1}_mc"
            // The third mountain has its own part class
            val part = if (i == 2) MountainsPart(name, height) else GroundPart2(name, height)
            if (i != 2 && i != 3) {
                part.useWinter = true
            } else {
                part.useWinter = true
            }
            part.width = height
            add(part)
        }
        add(FireSmoke())
    }

    companion object {
        private val heights = floatArrayOf(750f, 1500f, 3000f, 5000f, 7000f)
    }
}
