/*
 * Inserts a BuildingLights container directly after its building in the same parent, copies the
 * building's position and derives a name from it. detach removes and disposes the lights, and it
 * needs the building to still have a parent.
 */
package yo.nativeland.shared.effects.building

import rs.lib.mp.pixi.DisplayObject
import yo.nativeland.shared.effects.building.lights.BuildingLights

class BuildingLightsAttachment(val building: DisplayObject, val lights: BuildingLights) {
    init {
        val parent = building.requireParent()
        val index = parent.children.indexOf(building)
        parent.addChildAt(lights, index + 1)
        lights.x = building.x
        lights.y = building.y
        lights.name = "lights_" + building.name
    }

    fun detach() {
        val parent = building.requireParent()
        parent.removeChild(lights)
        lights.dispose()
    }
}
