/*
 * Groups a cars part and the planes layer, both placed at distance 425, as children of one
 * landscape part.
 */
package yo.nativeland.airport.runaway

import yo.lib.mp.gl.landscape.core.LandscapePart

class RunawayLayer() : LandscapePart() {
    val planes: PlanesLayer

    init {
        val cars = CarsPart("cars", null)
        cars.setDistance(425f)
        add(cars)
        planes = PlanesLayer("planes", null)
        planes.setDistance(425f)
        add(planes)
    }

    companion object {
    }
}
