package rs.lib.mp.gl.ui

import rs.lib.mp.color.ColorUtil
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.Renderable

/**
 * A control's skin: a body sized with the skin, drawn at the skin's own alpha, at [overlapAlpha]
 * while [overlapping] (when that is above 0), and at [selectedAlpha] while [selected]. Changes
 * apply on [validate]. Between [startHighlight] and [stopHighlight] the skin is drawn in the UI's
 * highlight color, the color of a tooltip that points at its control.
 */
open class AlphaSkin(val body: DisplayObject) : DisplayObjectContainer(), Renderable {
    private var w = 0f
    private var h = 0f
    var selected = false
    var overlapping = false
    var overlapAlpha = 0f
    var selectedAlpha = 1f

    var isHighlighted = false
        private set
    private var colorBeforeHighlight: FloatArray? = null

    init {
        addChild(body)
    }

    fun startHighlight() {
        if (isHighlighted) return
        val color = stage?.ui?.getColor("highlightColor") ?: UiManager.NO_COLOR
        if (color == UiManager.NO_COLOR) return
        isHighlighted = true
        colorBeforeHighlight = colorTransform?.copyOf()
        val ct = ColorUtil.createColorTransform()
        ColorUtil.setColor(ct, color)
        setColorTransform(ct)
    }

    fun stopHighlight() {
        if (!isHighlighted) return
        isHighlighted = false
        setColorTransform(colorBeforeHighlight)
        colorBeforeHighlight = null
    }

    override fun getWidth(): Float = w

    override fun setWidth(width: Float) = setSize(width, h)

    override fun getHeight(): Float = h

    override fun setHeight(height: Float) = setSize(w, height)

    override fun setSize(width: Float, height: Float) {
        w = width
        h = height
        DisplayUtils.setSize(body, width, height)
    }

    fun validate() {
        body.alpha = when {
            overlapping && overlapAlpha > 0f -> overlapAlpha
            selected -> selectedAlpha
            else -> 1f
        }
    }
}
