/*
 * Adds ten ground parts, tree0 to tree9, each at distance 900 with useWinter set.
 */
package yo.nativeland.americana

import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.GroundPart2

class TreeLine : LandscapePart("trees") {
    init {
        for (i in 0..9) {
            val tree = GroundPart2("tree$i", 900.0f)
            tree.useWinter = true
            add(tree)
        }
    }

    companion object
}
