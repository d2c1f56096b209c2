package rs.lib.mp.ui

import rs.lib.mp.gl.ui.UiControl
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtils
import kotlin.math.floor

/**
 * A control that shows one view over a background skin of its own size, the view centred in the
 * space between the left and right paddings and above the bottom padding. [getView] is the view shown; subclasses may answer
 * another than the one given.
 */
open class ContentControl(private val defaultView: DisplayObject?) : UiControl() {
    private var skin: DisplayObject? = null
    private var shownView: DisplayObject? = null
    private var leftPadding = 0f
    private var rightPadding = 0f
    var paddingBottom = 0f
        set(value) {
            field = value
            invalidateLayout()
        }

    init {
        // The view is the control's child from the start, so it can be measured before a layout.
        defaultView?.let {
            addChild(it)
            shownView = it
        }
    }

    fun getDefaultView(): DisplayObject? = defaultView

    fun getContentView(): DisplayObject? = defaultView

    open fun getView(): DisplayObject? = defaultView

    fun getSkin(): DisplayObject? = skin

    fun setBackgroundSkin(value: DisplayObject?) {
        if (skin === value) return
        skin?.let { removeChild(it) }
        skin = value
        if (value != null) addChildAt(value, 0)
        invalidateLayout()
    }

    fun setLeftPadding(value: Float) {
        leftPadding = value
        invalidateLayout()
    }

    fun setRightPadding(value: Float) {
        rightPadding = value
        invalidateLayout()
    }

    fun isLayoutInvalid(): Boolean = layoutInvalid

    /** Shows [getView] in place of the last view shown, centred, and sizes the skin. */
    fun validateLayout() {
        layoutInvalid = false
        val view = getView()
        if (view !== shownView) {
            shownView?.let { if (it.parent === this) removeChild(it) }
            shownView = view
            if (view != null) addChild(view)
        }
        if (view != null) {
            view.x = leftPadding + floor((width - leftPadding - rightPadding - DisplayUtils.getWidth(view)) / 2)
            view.y = floor((height - paddingBottom - DisplayUtils.getHeight(view)) / 2)
        }
        skin?.let { DisplayUtils.setSize(it, width, height) }
    }

    override fun doLayout() {
        validateLayout()
    }
}
