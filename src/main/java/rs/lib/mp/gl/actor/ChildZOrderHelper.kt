/*
 * Keeps a container's children in non-increasing pseudoZ order: addChildByZ inserts one child
 * where that order holds, and verifyChildOrder checks each adjacent pair, logging both names and
 * recording them to CrashReporter before throwing on a break.
 */
package rs.lib.mp.gl.actor

import rs.core.service.CrashReporter
import rs.core.severe
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

object ChildZOrderHelper {

    fun addChildByZ(container: DisplayObjectContainer, newChild: DisplayObject) {
        val z = newChild.pseudoZ
        if (z.isNaN()) {
            throw IllegalStateException("z is NaN for a child.name=${newChild.name}")
        }
        // The new child goes before the first child whose z is not greater; with z values 5, 3, 1
        // a new child of z 3 lands at index 1, ahead of the older 3, and with no such child it is
        // appended.
        for (prevChild in container.children) {
            val prevZ = prevChild.pseudoZ
            if (!prevZ.isNaN() && prevZ <= z) {
                container.addChildAt(newChild, container.children.indexOf(prevChild))
                return
            }
        }

        container.addChild(newChild)

    }

    fun verifyChildOrder(container: DisplayObjectContainer) {
        var prevChild: DisplayObject? = null
        for (child in container.children) {
            if (prevChild != null) {
                val z = child.pseudoZ
                val prevZ = prevChild.pseudoZ
                // A NaN on either side skips the pair rather than failing.
                if (!z.isNaN() && !prevZ.isNaN() && z > prevZ) {
                    severe("child.name=${child.name}, z=${z}")
                    severe("prevChild.name=${prevChild.name}, z=${prevZ}")
                    CrashReporter.setString("child.name", child.name)
                    CrashReporter.setString("prevChild.name", prevChild.name)
                    throw IllegalStateException("Incorrect order, child.z > prevChild.z")
                }
            }
            prevChild = child
        }
    }
}
