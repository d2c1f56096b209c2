package yo.lib.mp.gl.ui

import rs.core.event.ObjectEventListener
import rs.lib.mp.gl.ui.UiControl
import rs.lib.mp.pixi.TextureBitmap

/**
 * Round control: a circle background with the icon centered on it. Its colors follow the stage UI
 * manager's style values.
 */
class RefreshSwitch : UiControl() {
    private val styleClassName: String = "RefreshSwitch"
    lateinit var circle: TextureBitmap
    lateinit var icon: TextureBitmap
    override fun getStyleClass(): String? {
        return styleClassName
    }

    private fun updateColors() {
        val uiManager = requireStage().getUiManager()
        circle.color = uiManager.getInt("backgroundColor")
        circle.alpha = uiManager.getFloat("backgroundAlpha")
        icon.color = uiManager.getInt("color")
        icon.alpha = uiManager.getFloat("alpha")
    }

    override fun doInit() {
        circle.setSourceIndex(2)
        addChild(circle)
        setSize(circle.getWidth(), circle.getHeight())
        // The pivot sits at the circle's center, so transforms act around the middle of the
        // switch.
        pivotX = circle.getWidth() / 2
        pivotY = circle.getHeight() / 2
        icon.setSourceIndex(2)
        addChild(icon)
        // Centers the icon on the circle, e.g. circle 48 wide and icon 24 wide gives x = 12.
        icon.x = circle.getWidth() / 2 - icon.getWidth() / 2
        icon.y = circle.getHeight() / 2 - icon.getHeight() / 2
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // updateColors calls requireStage, so colors are first applied here. Style changes then
        // repaint the switch while it is on stage.
        requireStage().getUiManager().getStyleChangeEvent().addListener(refreshListener)
        updateColors()
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        // Matches the subscription in doStageAdded, so a detached switch keeps no style listener.
        requireStage().getUiManager().getStyleChangeEvent().removeListener(refreshListener)
    }

    private val refreshListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateColors()
        }
    }

    companion object
}
