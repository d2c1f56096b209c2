package yo.lib.mp.gl.ui.forecastPanel

import rs.lib.mp.gl.display.LayoutBox
import rs.lib.mp.gl.ui.IPressable
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtils

/**
 * Stacks back under front at equal size and forwards press state to whichever child is IPressable.
 */
class StackedPressable(private val front: DisplayObject, private val back: DisplayObject) : LayoutBox(), IPressable {

    init {
        // Back is added first so front draws over it.
        addChild(back)
        addChild(front)
    }

    override fun setPressed(z: Boolean) {
        (front as? IPressable)?.setPressed(z)
        (back as? IPressable)?.setPressed(z)
    }

    override fun onLayout() {
        DisplayUtils.applySize(back, width, height)
        DisplayUtils.applySize(front, width, height)
    }
}
