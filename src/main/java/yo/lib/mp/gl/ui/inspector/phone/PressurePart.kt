/*
 * Shows a pressure line in the inspector: a label with the translated "Pressure" prefix and the
 * pressure description, then an arrow tilted by the pressure trend. The label, arrow and
 * horizontal box are built lazily on first use, which needs attach to have set inspector first;
 * onAttach recomputes text, angle and trend colors, and onUpdate only reapplies colors.
 */
package yo.lib.mp.gl.ui.inspector.phone

import kotlin.math.PI
import kotlin.math.abs
import rs.core.locale.LocalizedStrings
import rs.core.severe
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.font.TextField
import rs.lib.mp.ui.LayoutBox
import rs.lib.mp.ui.layout.HorizontalLayout
import yo.core.weather.WeatherText
import yo.lib.mp.gl.core.YoStage
import yo.lib.mp.gl.ui.ArrowWidget

class PressurePart(): InspectorPart() {
    private val layout: LayoutBox by lazy {  createLayout() }
    private val pressureLabel: TextField by lazy {  inspector.createText("[pressure]") }
    private val arrow: ArrowWidget by lazy {  createArrow() }
    /**
     * Trend color and alpha chosen in onAttach, kept so updateColors can reapply them.
     */
    private  var arrowColor = 0xffffff
    private var arrowAlpha = 1f

    private fun createArrow(): ArrowWidget {
        val stage = inspector.requireStage() as YoStage
        val ui = stage.ui
        val atlas = stage.textStyle
        val pics = atlas.createBitmap("arrow1")
        pics.setSourceIndex(2)
        val result = ArrowWidget(pics)
        val scale = ui.scale
        result.pivotX = -2.5f * scale
        result.pivotY = -2.5f * scale
        return result
    }

    private fun createLayout(): LayoutBox {
        val layout = HorizontalLayout()
        layout.setVerticalAlign(2)
        val result = LayoutBox(layout)
        result.name = "pressure"

        result.addChild(pressureLabel)
        result.addChild(arrow)
        return result
    }

    override fun onInit() {
    }

    override val view: DisplayObject
        get() = layout

    override fun onDispose() {
    }

    override fun onUpdate() {
        updateColors()
    }

    private fun updateColors() {
        pressureLabel.multColor = inspector.color2
        pressureLabel.alpha = inspector.alpha2
        arrow.image.color = arrowColor
        // The inspector alpha scales the trend alpha, e.g. 0.7 times 0.5 gives 0.35.
        arrow.image.alpha = arrowAlpha * inspector.alpha2
    }

    override fun onAttach() {
        val momentWeather = inspector.momentModel.weather
        val pressureData = momentWeather.pressure
        var pressureText = LocalizedStrings.translate("Pressure") + " "
        arrowColor = inspector.color2
        arrowAlpha = inspector.alpha2
        var isArrowVisible = false
        var value = Float.NaN
        // With a pressure error or no weather the text ends in "?" and the arrow is hidden.
        if (pressureData.error == null && momentWeather.hasWeather) {
            pressureText += WeatherText.describePressure(momentWeather)
            arrowAlpha = 1f
            value = WeatherText.getPressureValue(momentWeather)
            // A NaN trend leaves the arrow hidden while the description still shows.
            if (!value.isNaN()) {
                val arrowDelta = abs(value)
                if (arrowDelta > 0.6666667f) {
                    arrowColor = 0xFC5052
                    arrowAlpha = 0.7f
                }
                // trendToAngle gives degrees; converted to radians for setAngle.
                val angle = (trendToAngle(value) * PI / 180).toFloat()
                arrow.setAngle(angle)
                isArrowVisible = true
            }
        } else {
            pressureText += "?"
        }
        pressureLabel.text = pressureText
        arrow.isVisible = isArrowVisible
        updateColors()
        layout.requestRedraw()
    }

    companion object {
        /**
         * Maps the trend to a tilt of 0, 25 or 70 degrees by magnitude, negated for positive
         * trends, minus 90: trend 0.5 gives -115, trend -1 gives -20, trend 0 gives -90. NaN is
         * logged as severe and returned.
         */
        fun trendToAngle(trend: Float): Float {
            if (trend.isNaN()) {
                severe("PressureArrow, trend is Float.NaN, trend=$trend")
                return Float.NaN
            }
            var arrowDelta = abs(trend)
            arrowDelta = if (arrowDelta > 0.6666667f) {
                70f
            } else if (arrowDelta > 0.23333333f) 25f else 0f
            if (trend > 0) arrowDelta = -arrowDelta
            val angle = arrowDelta

            return angle.toFloat() - 90
        }
    }
}
