/*
 * Wraps one display object for swaying. Rotation is applied to the object itself, the light color
 * transform goes to its "body_mc" child, and a separate snow transform goes to its "snow_mc" child
 * when one exists.
 */
package yo.nativeland.oriental.pine

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtils

class SwayElement(dob: DisplayObject) {
    private val target: DisplayObject
    private val bodyChild: DisplayObject
    private var snowChild: DisplayObject? = null

    /**
     * Accumulating total angle used to calculate sway
     */
    @JvmField
    var angle = 0f

    init {
        target = dob
        var child: DisplayObject? = null
        if (dob is DisplayObjectContainer) {
            child = dob.getChildByNameOrNull("body_mc")
            snowChild = dob.getChildByNameOrNull("snow_mc")
        }
        // An object with no "body_mc" child, or one that is not a container, takes the color
        // transform itself.
        bodyChild = child ?: dob
    }

    /**
     * The argument is the final rotation, not the phase stored in the angle field.
     */
    fun setAngle(angle: Float) {
        target.rotation = angle
    }

    fun applyTransform(transform: FloatArray, snowMatrix: FloatArray) {
        DisplayUtils.setColorTransform(bodyChild, transform)
        val snowChild = snowChild
        if (snowChild != null) {
            DisplayUtils.setColorTransform(snowChild, snowMatrix)
        }
    }
}
