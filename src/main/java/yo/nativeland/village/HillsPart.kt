/*
 * Builds one hill part per distance limit, named hill1, hill2 and so on in order. The first two
 * limits get the village hill parts; every later limit gets a plain ground part with useWinter
 * set.
 */
package yo.nativeland.village

import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.GroundPart2

class HillsPart : LandscapePart("hills") {
    init {
        for (i in DistanceLimits.getDistanceLimits().indices) {
            val distance = DistanceLimits.getDistanceLimits()[i]
            val hillName = "hill" + (i + 1)
            if (hillName == "hill1") {
                add(HillVillageOne(distance))
                continue
            }
            if (hillName == "hill2") {
                add(HillVillageTwo(distance))
                continue
            }
            val part = GroundPart2(hillName, distance)
            part.setDistance(distance)
            part.useWinter = true
            add(part)
        }
    }
}
