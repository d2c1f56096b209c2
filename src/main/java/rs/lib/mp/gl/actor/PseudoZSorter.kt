/*
 * Reorders a container's children into non-increasing pseudoZ with a selection pass: for each
 * index whose child has a numeric z, the later child with the largest greater z is inserted at
 * that index. NaN children are never chosen, as no comparison with NaN holds, and n is read once
 * before the pass.
 */
package rs.lib.mp.gl.actor

import rs.core.severe
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

object PseudoZSorter {
    @JvmStatic
    fun sortByPseudoZ(container: DisplayObjectContainer) {
        val n = container.children.size

        var i = 0
        while (i < n) {
            val child = container.getChildAt(i)
            var maxZ: Float = child.pseudoZ
            if (!maxZ.isNaN()) {
                var swapChild: DisplayObject? = null
                for (j in i until n) {
                    val child2 = container.getChildAt(j)
                    val z = child2.pseudoZ
                    if (z > maxZ) {
                        swapChild = child2
                        maxZ = z
                    }
                }
                if (swapChild != null) {
                    if (swapChild === child) severe("unexpected")
                    container.addChildAt(swapChild, container.children.indexOf(child))
                }
            }
            i++
        }
    }
}
