/*
 * Builds a forest part holding eight active Tree children named tree0 to tree7, followed by two
 * inactive trees named fir1 and fir2.
 */
package yo.nativeland.town

import yo.lib.mp.gl.landscape.core.LandscapePart

class Forest : LandscapePart() {
    init {
        // native trees
        for (i in 0..8 - 1) {
            val name = "tree" + i
            val tree = Tree(name)
            add(tree)
            tree.setActive(true)
        }

        // firs
        var i = 0
        while (i < 2) {
            // Incrementing before building the name makes the firs fir1 and fir2, not fir0 and
            // fir1.
            i++
            val name = "fir" + i
            val tree = Tree(name)
            add(tree)
        }
    }
}
