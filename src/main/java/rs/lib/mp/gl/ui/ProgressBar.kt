package rs.lib.mp.gl.ui

import rs.lib.mp.pixi.Quad

/**
 * A horizontal bar: a background of the control's size and a fill of [fillColor], [percent] of its
 * width.
 */
class ProgressBar : UiControl() {
    private val background = Quad()
    private val fill = Quad()

    var backgroundColor = 0x000000
        set(value) = change { field = value }
    var fillAlpha = 1f
        set(value) = change { field = value }
    var backgroundAlpha = 1f
        set(value) = change { field = value }

    /** How much is done, 0..100; values outside are drawn clamped. */
    var percent = 0f
        set(value) = change { field = value }
    var progress: Float by this::percent
    var value: Float by this::percent

    init {
        addChild(background)
        addChild(fill)
    }

    private inline fun change(set: () -> Unit) {
        set()
        invalidateLayout()
    }

    override fun doLayout() {
        background.color = backgroundColor
        background.alpha = backgroundAlpha
        background.setSize(width, height)
        fill.color = fillColor
        fill.alpha = fillAlpha
        fill.setSize(width * percent.coerceIn(0f, 100f) / 100, height)
    }
}
