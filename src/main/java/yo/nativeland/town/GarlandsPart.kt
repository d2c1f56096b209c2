/*
 * Each loop builds one GarlandPart per name in its list, sets the shared distance and that group's
 * style and overrides, then adds it as a child. All of this runs in the constructor, so the
 * garlands exist as soon as the part is built.
 */
package yo.nativeland.town

import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.garland.GarlandPart

/**
 * Builds six garland subparts at distance 225 in three groups that differ in style, blink and
 * thresholds.
 */
class GarlandsPart() : LandscapePart() {
    init {
        for (name in lampNames) {
            val part = GarlandPart(name)
            part.setDistance(225f)
            // Only the lamp group overrides the period. The tree group keeps every default except
            // style 2.
            part.periodOverride = 2000
            part.thresholdOverride = 0.3f
            part.flickerOverride = 0.5f
            part.setStyle(1)
            add(part)
        }
        for (name in houseNames) {
            val part = GarlandPart(name)
            part.setDistance(225f)
            part.setStyle(4)
            part.thresholdOverride = 0.2f
            part.flickerOverride = 0.5f
            add(part)
        }
        for (name in treeNames) {
            val part = GarlandPart(name)
            part.setDistance(225f)
            part.setStyle(2)
            add(part)
        }
    }

    companion object {
        private val lampNames = arrayOf("GarlandLamps", "GarlandHouse3")
        private val houseNames = arrayOf("GarlandHouse2", "GarlandFineFood")
        private val treeNames = arrayOf("GarlandTree4", "GarlandTree5")
    }
}
