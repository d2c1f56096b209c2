package yo.lib.mp.gl.ui.inspector.phone

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.font.TextField

/**
 * A phone inspector part of one text that describe() makes from the moment's weather; a null text
 * hides the part.
 */
abstract class WeatherLinePart : InspectorPart() {
    private val text: TextField by lazy { inspector.createText(null) }

    override val view: DisplayObject
        get() = text

    protected abstract fun describe(): String?

    override fun onAttach() {
        onUpdate()
    }

    override fun onDispose() {
    }

    override fun onUpdate() {
        val value = describe()
        text.isVisible = value != null
        if (value != null) text.text = value
        text.multColor = inspector.color2
        text.alpha = inspector.alpha2
    }
}
