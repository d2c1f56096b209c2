/*
 * Adds four winter-aware ground parts with one-based names mountain1 to mountain4, so mountain1
 * gets 2500 from heights and mountain4 gets 12000.
 */
package yo.nativeland.valley

import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.GroundPart2

class MountainRange(): LandscapePart() {
    init {
        for (i in heights.indices) {
            val height = heights[i]
            val part = GroundPart2("mountain${i+1}", height.toFloat())
            part.useWinter = true
            this.add(part)
        }
    }

    companion object {
        private val heights = doubleArrayOf(2500.0, 4000.0, 6000.0, 12000.0)
    }
}
