/*
 * Places the village at distance 200 and adds the palms, houses, lanterns and the ground part
 * greenBack1_mc in that order.
 */
package yo.nativeland.seaside.village

import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.GroundPart2

class Village : LandscapePart("village_mc") {
    companion object {}
    init {
        setDistance(200f)

        add(VillagePalms())
        add(VillageHouses())
        add(Lanterns())
        add(GroundPart2("greenBack1_mc", 200f))
    }
}
