/*
 * Stacks two display objects, back under front, as one pressable box. The pressed state is written
 * to whichever children are IPressable and read from front first, then back, and onValidate sizes
 * both children to the box.
 */
package yo.lib.mp.gl.ui.forecastPanel

import rs.lib.mp.gl.display.LayoutBox
import rs.lib.mp.gl.ui.IPressable
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtils

class StackedPressable(private val front: DisplayObject, private val back: DisplayObject) : LayoutBox(), IPressable {

    init {
        addChild(back)
        addChild(front)
    }

    override fun getPressed(): Boolean = (front as? IPressable)?.getPressed() ?: (back as? IPressable)?.getPressed() ?: false

    override fun setPressed(z: Boolean) {
        (front as? IPressable)?.setPressed(z)
        (back as? IPressable)?.setPressed(z)
    }

    override fun onValidate() {
        DisplayUtils.setSize(back, width, height)
        DisplayUtils.setSize(front, width, height)
    }
}
