/*
 * Holds a mast's display object, its rest y, and the phase, amplitude and speed of its sway.
 */
package yo.nativeland.seaside.sea

import rs.lib.mp.pixi.DisplayObject

class Mast(private var dob: DisplayObject) {
    @JvmField
    var baseY = 0f
    @JvmField
    var phase = 0f
    @JvmField
    var amplitude = 0f
    @JvmField
    var speed = 0f

    fun getDisplayObject(): DisplayObject = dob
}
