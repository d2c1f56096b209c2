/*
 * Draws the time bar cursor as a body shape with a smaller centred dot inside a private container,
 * and keeps its colours in step with the stage UI colour scheme. When the layer is attached to the
 * stage it builds the layout and then subscribes to the UI change event, so any scheme change
 * recolours it. On detach it unsubscribes before calling super. setDark and relayout rebuild the
 * container, and setCursorAlpha fades the container and hides the control at zero alpha.
 */
package yo.lib.mp.gl.ui.timeBar

import rs.core.event.ObjectEventListener
import rs.core.system.DeviceInfo
import rs.lib.mp.gl.ui.UiControl
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtils

class CursorLayer(private val timeBar: TimeBar) : UiControl() {

    /**
     * The owner must assign body and dot before the layer reaches the stage, because layoutCursor
     * reads them as soon as the layer is attached.
     */
    lateinit var body: DisplayObject
    lateinit var highlight: DisplayObject
    lateinit var dot: DisplayObject
    lateinit var halo: DisplayObject
    private var cursorAlpha = 1f
    private var dark = false
    private val container = DisplayObjectContainer()

    init {
        name = "cursor"
        addChild(container)
    }

    private val colorSchemeListener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            applyColors()
        }
    }

    fun applyColors() {
        // The time bar's style colours the cursor while the bar is added to the stage, before the cursor is.
        var minorColor = timeBar.requireStage().ui.getColor("minorColor")
        isWorldEnabled
        setColorLight(minorColor)
        // In dark mode the dot gets a fixed colour while the body keeps minorColor; in light mode
        // both use minorColor.
        if (dark) {
            dot.color = 0x70a7c3
            body.color = minorColor
        }
        else {
            dot.color = minorColor
            body.color = minorColor
        }
    }

    private fun layoutCursor() {
        // Clearing first lets repeated relayouts re-add the children without stacking duplicates.
        container.removeChildren()
        // The dot is drawn at 60% of the body's scale; for example, a body scale of 1 gives a dot
        // scale of 0.6.
        dot.scaleX = body.scaleX * .6f
        dot.scaleY = body.scaleY * .6f
        val bodyw = DisplayUtils.getWidth(body)
        // Both coordinates are centred using the body's width, so with a body width of 20 and a
        // dot of 12 by 12 the dot lands at (4, 4).
        dot.x = bodyw / 2 - DisplayUtils.getWidth(dot) / 2
        dot.y = bodyw / 2 - DisplayUtils.getHeight(dot) / 2
        if (DeviceInfo.isTv()) {
            if (this.dark) {
                container.addChild(this.body)
            } else {
                container.addChild(this.body)
            }
        } else {
            container.addChild(body)
            container.addChild(dot)
        }
        applyColors()
        // The control's own size follows the body's bounds, so the cursor's hit area matches the
        // body.
        applySize(DisplayUtils.getWidth(body), DisplayUtils.getHeight(body), false)
        invalidateLayout()
    }

    fun relayout() {
        layoutCursor()
    }

    fun setCursorAlpha(alpha: Float) {
        // Returning early skips recolouring when the alpha has not changed.
        if (this.cursorAlpha == alpha) return
        this.cursorAlpha = alpha
        container.alpha = alpha
        applyColors()
        val isAlpha0 = alpha == 0f
        isVisible = !isAlpha0
    }

    fun setDark(dark: Boolean) {
        if (this.dark == dark) return
        this.dark = dark
        layoutCursor()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        layoutCursor()
        val stage = requireStage()
        stage.ui.onChange.addListener(colorSchemeListener)
    }

    override fun doStageRemoved() {
        val stage = requireStage()
        stage.ui.onChange.removeListener(colorSchemeListener)
        super.doStageRemoved()
    }

    /**
     * The pivot is set to the body's centre, so the layer's x and y position the middle of the
     * cursor.
     */
    override fun doLayout() {
        val child = body
        if (stage == null) return
        val width = DisplayUtils.getWidth(child)
        pivotX = width / 2
        pivotY = DisplayUtils.getHeight(child) / 2
    }
}
