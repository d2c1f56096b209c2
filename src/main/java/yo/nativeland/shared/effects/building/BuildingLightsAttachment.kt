package yo.nativeland.shared.effects.building

import rs.lib.mp.pixi.DisplayObject
import yo.nativeland.shared.effects.building.lights.BuildingLights

/**
 * Inserts the lights directly above the building in the same parent and at the same position. The
 * building must already have a parent.
 */
class BuildingLightsAttachment(val building: DisplayObject, val lights: BuildingLights) {
    init {
        val parent = building.requireParent()
        val index = parent.getChildren().indexOf(building)
        parent.addChildAt(lights, index + 1)
        lights.setX(building.getX())
        lights.setY(building.getY())
        lights.setName("lights_" + building.getName())
    }

    /**
     * Disposes the lights, so this attachment cannot be reused.
     */
    fun detach() {
        val parent = building.requireParent()
        parent.removeChild(lights)
        lights.dispose()
    }
}
