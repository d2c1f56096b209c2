/*
 * Three stateless Property objects read and write a DisplayObject's alpha, x and y. Each factory
 * method pairs one of them with the given object in a float PropertyAnimator, so one Property
 * instance serves every animator made.
 */
package rs.lib.mp.gl.display.animator

import rs.lib.mp.animator.Property
import rs.lib.mp.animator.PropertyAnimator
import rs.lib.mp.pixi.DisplayObject

/** Animators of a display object's alpha, x and y; each is given its target value later. */
object AnimatorFactory {

    /**
     * The plain create() uses this one, so it animates alpha rather than a position.
     */
    private val alpha = object : Property<DisplayObject, Float>("alpha") {
        override fun get(obj: DisplayObject): Float = obj.alpha
        override fun set(obj: DisplayObject, value: Float) {
            obj.alpha = value
        }
    }

    private val x = object : Property<DisplayObject, Float>("x") {
        override fun get(obj: DisplayObject): Float = obj.x
        override fun set(obj: DisplayObject, value: Float) {
            obj.x = value
        }
    }

    private val y = object : Property<DisplayObject, Float>("y") {
        override fun get(obj: DisplayObject): Float = obj.y
        override fun set(obj: DisplayObject, value: Float) {
            obj.y = value
        }
    }

    @JvmStatic
    fun create(dob: DisplayObject): PropertyAnimator = PropertyAnimator.ofFloat(dob, alpha)

    @JvmStatic
    fun createXAnimator(dob: DisplayObject): PropertyAnimator = PropertyAnimator.ofFloat(dob, x)

    @JvmStatic
    fun createYAnimator(dob: DisplayObject): PropertyAnimator = PropertyAnimator.ofFloat(dob, y)
}
