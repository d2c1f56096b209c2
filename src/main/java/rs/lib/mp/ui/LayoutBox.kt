package rs.lib.mp.ui

import rs.lib.mp.gl.ui.UiControl
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.ui.layout.LayoutAlgorithm
import rs.lib.mp.ui.layout.LayoutConstraints
import rs.lib.mp.ui.layout.LayoutRect

/**
 * A control whose visible children are placed by [layout]; it takes the size that the layout
 * reports (unless autoSize is off), unless its own width or height is set.
 */
open class LayoutBox(layout: LayoutAlgorithm? = null) : UiControl() {

    var layout: LayoutAlgorithm? = layout
        set(value) {
            field = value
            invalidateLayout()
        }

    private var autoSize = true

    /**
     * Hidden children keep their places too, as in a strip whose items out of view are hidden
     * (culled) and must still stand where scrolling brings them.
     */
    var placesHidden = false

    private val constraints = LayoutConstraints()
    private val rect = LayoutRect()

    override fun doLayout() {
        val layout = layout ?: return
        val items = ArrayList<DisplayObject>()
        for (child in children) if (child.isVisible || placesHidden) items.add(child)
        constraints.prefWidth = explicitWidth
        constraints.prefHeight = explicitHeight
        layout.layout(items, constraints, rect)
        if (autoSize) applySize(rect.width, rect.height, false)
    }

    /**
     * Off: the box keeps the size it is given instead of taking the size its layout reports.
     */
    fun setAutoSize(value: Boolean) {
        if (autoSize == value) return
        autoSize = value
        invalidateLayout()
    }
}
