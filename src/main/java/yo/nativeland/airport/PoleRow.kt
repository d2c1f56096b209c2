/*
 * Adds four AirportPole parts, pole2_mc to pole5_mc, all at distance 400; no pole1_mc is created.
 */
package yo.nativeland.airport

import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * A row of airport poles
 */
class PoleRow() : LandscapePart("poles_mc") {

    companion object {}

    init {
        for (i in 2..5) {
            add(AirportPole(400f, "pole${i}_mc"))
        }
    }
}
