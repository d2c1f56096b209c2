package rs.lib.mp.gl.ui

import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject

/**
 * A control skin drawn in a color and at an alpha taken from the stage UI's named colors and
 * alphas (the keys) or given as fixed values. A fixed value wins over its key, as an explicit icon
 * color does over the keyed one in ButtonWidget; a name the UI does not hold leaves the look as it
 * is. The skin follows the UI's changes while it is on stage.
 *
 * The dark keys and values describe the skin's dark look. Nothing in the code selects that look,
 * so they are kept and the normal look is drawn.
 */
class StyledSkin(body: DisplayObject) : AlphaSkin(body) {
    private var alphaKey: String? = null
    private var colorKey: String? = null
    private var alphaValue = Float.NaN
    private var colorValue = UiManager.NO_COLOR
    private var darkAlphaKey: String? = null
    private var darkColorKey: String? = null
    private var darkAlphaValue = Float.NaN
    private var darkColorValue = UiManager.NO_COLOR

    private val onUiChange = object : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            applyStyle()
        }
    }

    fun setAlphaKey(key: String?) {
        alphaKey = key
        applyStyle()
    }

    fun setColorKey(key: String?) {
        colorKey = key
        applyStyle()
    }

    fun setAlphaValue(value: Float) {
        alphaValue = value
        applyStyle()
    }

    fun setColorValue(value: Int) {
        colorValue = value
        applyStyle()
    }

    fun setDarkAlphaKey(key: String?) {
        darkAlphaKey = key
    }

    fun setDarkColorKey(key: String?) {
        darkColorKey = key
    }

    fun setDarkAlphaValue(value: Float) {
        darkAlphaValue = value
    }

    fun setDarkColorValue(value: Int) {
        darkColorValue = value
    }

    override fun doStageAdded() {
        super.doStageAdded()
        requireStage().ui.onChange.addListener(onUiChange)
        applyStyle()
    }

    override fun doStageRemoved() {
        requireStage().ui.onChange.removeListener(onUiChange)
        super.doStageRemoved()
    }

    private fun applyStyle() {
        val ui = stage?.ui
        var color = colorValue
        if (color == UiManager.NO_COLOR && ui != null) color = ui.getColor(colorKey)
        // While highlighted the skin keeps the highlight color.
        if (color != UiManager.NO_COLOR && !isHighlighted) this.color = color
        var alpha = alphaValue
        if (alpha.isNaN() && ui != null) alpha = ui.getAlpha(alphaKey)
        if (!alpha.isNaN()) this.alpha = alpha
    }
}
