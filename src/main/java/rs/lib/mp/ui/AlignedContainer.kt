/*
 * Lays out children in one band. Each child's x comes from its own alignment in the alignments
 * map, and every child's y comes from one shared alignment. doLayout first validates the children
 * and places them horizontally while tracking the tallest height, then sets the container height,
 * then places the children vertically in that height. UiControl children get size and visibility
 * listeners that request a redraw, and the layingOut flag keeps size changes made during layout
 * from requesting another.
 */
package rs.lib.mp.ui

import rs.core.event.Event
import rs.core.event.ObjectEventListener
import rs.core.locale.LocalizedStrings
import rs.lib.mp.gl.ui.UiControl
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtils
import java.util.LinkedHashMap

/**
 * Container that aligns its children horizontally to left, right or center,
 * and vertically by a common alignment.
 *
 * Horizontal child alignment: 0 left, 1 center, 2 right (mirrored for right-to-left locales).
 * Vertical alignment: 3 top, 1 center, 4 bottom.
 */
class AlignedContainer: UiControl() {

    private var layingOut = false
    /**
     * A child added without addAlignedChild has no entry here, so doLayout leaves its x alone.
     */
    private val alignments = LinkedHashMap<DisplayObject, Int>()
    private var alignment: Int = 3

    fun setAlignment(value: Int) {
        alignment = value
    }

    /**
     * add child and align
     */
    fun addAlignedChild(child: DisplayObject, childAlignment: Int) {
        super.addChild(child)
        alignments[child] = childAlignment
        if (child is UiControl) {
            // sizeChanged goes to the listener that skips events during layout; visibilityChanged
            // goes to the one that always redraws. removeChild detaches the same pair.
            child.sizeChanged.add(childAddedListener)
            child.visibilityChanged.add(childSizeListener)
        }
        requestRedraw()
    }

    override fun removeChild(child: DisplayObject) {
        super.removeChild(child)
        if (child is UiControl) {
            child.sizeChanged.remove(childAddedListener)
            child.visibilityChanged.remove(childSizeListener)
        }
        alignments.remove(child)
        requestRedraw()
    }

    override fun doLayout() {
        layingOut = true
        val n = children.size
        var h = 0f
        for (i in 0 until n) {
            val child = getChildAt(i)
            if (child is UiControl) {
                // Validating first makes the width and height read below current; any size change
                // this causes is ignored through layingOut.
                child.validate()
            }
            h = Math.max(h, DisplayUtils.getHeight(child))
            // In right-to-left locales, 0 and 2 swap edges: 0 goes to the right edge and 2 to x 0.
            val rightToLeft = LocalizedStrings.rightToLeft
            val childAlignment = alignments[child]
            if (
                (childAlignment != null && childAlignment == 0 && !rightToLeft)
                || (childAlignment != null && childAlignment == 2 && rightToLeft)
            ) {
                child.x = 0f
            }else if (childAlignment != null && childAlignment == 1) {
                // Container width 200 with a 50-wide child gives x 75.
                child.x = width/2 - DisplayUtils.getWidth(child)/2

            }else if (childAlignment != null && childAlignment == 2 && !rightToLeft
                    || (childAlignment != null && childAlignment == 0 && rightToLeft)
            ) {
                child.x = width - DisplayUtils.getWidth(child)
            }
        }
        // The height is set before the vertical pass, so those positions use the new height h.
        applySize(width, h, false)
        val m = children.size
        for (i in 0 until m) {
            val child = getChildAt(i)
            val current = alignment
            if (current == 3) {
                child.y = 0f
            } else if (current == 4) {
                // h 40 with a 10-high child gives y 30; alignment values other than 3, 4 and 1
                // leave y as it is.
                child.y = h - DisplayUtils.getHeight(child)
            }else if (current == 1) {
                child.y = h/2 - DisplayUtils.getHeight(child)/2
            }
        }
        layingOut = false
    }

    private val childAddedListener = object: ObjectEventListener<Event> {
        override fun onEvent(e: Event) {
            onSizeChanged(e)
        }

        fun onSizeChanged(value: Event) {
            // Skips the redraw while doLayout runs, so a size change during validation does not
            // set off another layout.
            if (layingOut) return
            requestRedraw()
        }
    }

    private val childSizeListener = object: ObjectEventListener<Event> {
        override fun onEvent(e: Event) {
            onVisibilityChanged(e)
        }

        fun onVisibilityChanged(value: Event) {
            requestRedraw()
        }
    }
}
