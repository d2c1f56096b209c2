/*
 * Draws a round button: a circle bitmap with an icon centred on it, sized to the circle and
 * pivoted at its middle. Colours and alphas come from the stage's UI theme. While on the stage the
 * control listens to the theme's change event and recolours on each change. It stops listening
 * when removed.
 */
package yo.lib.mp.gl.ui

import rs.core.event.ObjectEventListener
import rs.lib.mp.gl.ui.UiControl
import rs.lib.mp.pixi.TextureBitmap

class RefreshSwitch : UiControl() {
    lateinit var circle: TextureBitmap
    lateinit var icon: TextureBitmap
    override val styleClass: String? = "RefreshSwitch"

    /**
     * Needs a stage, so it runs only from doStageAdded and the change listener, never from doInit.
     */
    private fun updateColors() {
        val uiManager = requireStage().ui
        circle.color = uiManager.getColor("backgroundColor")
        circle.alpha = uiManager.getAlpha("backgroundAlpha")
        icon.color = uiManager.getColor("color")
        icon.alpha = uiManager.getAlpha("alpha")
    }

    override fun doInit() {
        circle.setSourceIndex(2)
        addChild(circle)
        setSize(circle.getWidth(), circle.getHeight())
        // Pivot at the circle's centre so position and transforms act about the middle; a 60-wide
        // circle gets pivotX 30.
        pivotX = circle.getWidth() / 2
        pivotY = circle.getHeight() / 2
        icon.setSourceIndex(2)
        addChild(icon)
        icon.x = circle.getWidth() / 2 - icon.getWidth() / 2
        icon.y = circle.getHeight() / 2 - icon.getHeight() / 2
    }

    override fun doStageAdded() {
        super.doStageAdded()
        requireStage().ui.onChange.addListener(refreshListener)
        updateColors()
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        requireStage().ui.onChange.removeListener(refreshListener)
    }

    private val refreshListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateColors()
        }
    }

    companion object
}
