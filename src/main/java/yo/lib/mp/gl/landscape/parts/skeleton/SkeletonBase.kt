/*
 * Declares the abstract skeleton contract: an indexed animation setter and a shared `event` signal
 * that subclasses fire.
 */
package yo.lib.mp.gl.landscape.parts.skeleton

import rs.core.event.UnitSignal
import rs.lib.mp.pixi.DisplayObject

abstract class SkeletonBase(private val body: DisplayObject) {
    val event = UnitSignal()

    abstract fun setAnimation(index: Int, name: String, loop: Boolean, queue: Boolean = false)
}
