/*
 * Base for one car of a Train; it takes no touches itself (Train forwards motion events to it) and
 * turns every descendant tagged "mirror" to match the train's direction.
 */
package yo.nativeland.shared.town.train

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.nativeland.shared.town.vehicle.WheeledVehicle

abstract class TrainCar(val train: Train, landscapeView: LandscapeView, dob: DisplayObject): WheeledVehicle(landscapeView, dob) {
    var vanLength = 0f

    init {
        isInteractive = false
    }

    private fun flipMirrors(node: DisplayObjectContainer) {
        // Recursion reaches mirror parts nested at any depth.
        for (child in node.children) {
            if (child.data == "mirror") {
                child.scaleX = -train.directionSign.toFloat()
            }

            if (child is DisplayObjectContainer) {
                flipMirrors(child)
            }
        }
    }

    fun initMirror() {
        flipMirrors(container)
    }

    fun refreshMirror() {
        flipMirrors(container)
    }
}
