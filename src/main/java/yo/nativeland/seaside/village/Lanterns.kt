/*
 * Adds four Lantern parts named lantern1_mc to lantern4_mc, with numbering starting at 1.
 */
package yo.nativeland.seaside.village

import yo.lib.mp.gl.landscape.core.LandscapePart

class Lanterns : LandscapePart() {
    companion object {}

    init {
        var i = 0
        while (i < 4) {
            val lantern = Lantern("lantern${i+1}_mc")
            add(lantern)
            i++
        }
    }
}
