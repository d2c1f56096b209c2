package yo.lib.mp.gl.ui

import rs.lib.mp.gl.ui.ButtonWidget
import yo.lib.mp.gl.core.YoStage

/**
 * A landscape action's button (LandscapeActionsContainer). A locked one, a paid action on a free
 * licence, shows the lock icon in its top right corner.
 */
class ActionButton : ButtonWidget() {
    private val lockIcon by lazy { YoStage.instance.textStyle.createBitmap("lock") }

    var locked = false
        set(value) {
            if (field == value) return
            field = value
            if (value) addChild(lockIcon) else removeChild(lockIcon)
            invalidateLayout()
        }

    override fun doLayout() {
        super.doLayout()
        if (locked) {
            lockIcon.x = width - lockIcon.width
            lockIcon.y = 0f
        }
    }
}
