/*
 * Adds eight Lantern parts, lantern1_mc to lantern8_mc, all at distance 400.
 */
package yo.nativeland.airport

import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * A row of lanterns
 */
class LanternRow() : LandscapePart("lanterns_mc") {

    companion object {}

    init {
        for (i in 1..8) {
            val part = Lantern(400f, "lantern${i}_mc")
            add(part)
        }
    }
}
