/*
 * Pairs one leaf display object with the sway phase that LeafSway advances.
 */
package yo.nativeland.seaside.village

import rs.lib.mp.pixi.DisplayObject

class Leaf(val dob: DisplayObject) {
    @JvmField
    var angle = 0f
}
