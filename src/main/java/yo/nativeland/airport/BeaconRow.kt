/*
 * Builds eleven Beacon parts named beacon1 to beacon11, each using the distance at its index; the
 * first is marked primary and all have useWinter off.
 */
package yo.nativeland.airport

import yo.lib.mp.gl.landscape.core.LandscapePart

class BeaconRow : LandscapePart() {

    companion object {
        private val distances = floatArrayOf(
            20f,
            50f,
            100f,
            150f,
            150f,
            50f,
            100f,
            200f,
            200f,
            200f,
            200f)
    }

    init {
        // Names count from 1, so index 0 becomes beacon1.
        for ((i, distance) in distances.withIndex()) {
            val part = Beacon("beacon" + (i + 1), distance)
            if (i == 0) {
                part.isPrimary = true
            }

            part.useWinter = false
            add(part)
        }
    }
}
