/*
 * Shows the pressure reading with a trend arrow, or an error message with its source. The item
 * hides itself when there is no weather or the error counts as missing data. refresh decides the
 * visibility, text, arrow angle and arrow tint. It stores the tint in arrowColor and arrowAlpha,
 * so updateColors can reapply it through applyColors without recomputing. The companion's
 * getArrowAngle maps a trend to degrees.
 */
package yo.lib.mp.gl.ui.inspector.classic

import rs.core.locale.LocalizedStrings
import rs.core.severe
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.pixi.font.TextField
import rs.lib.mp.pixi.font.TextFieldFactory
import rs.lib.mp.ui.LayoutBox
import rs.lib.mp.ui.layout.HorizontalLayout
import yo.core.weather.WeatherText
import yo.lib.mp.gl.core.YoStage
import yo.lib.mp.gl.ui.ArrowWidget
import kotlin.math.PI
import kotlin.math.abs

/**
 * Pressure menu item
 */
class PressureItem : InspectorItem() {
    private var built = false

    // views
    private lateinit var container: LayoutBox
    private lateinit var txt: TextField
    private lateinit var arrow: ArrowWidget

    /**
     * Returns -1 as the "no special color" marker that refresh tests for. Only a trend whose
     * magnitude is above 2/3 (about 0.667) gets the highlight color: -0.8 does, 0.5 does not.
     */
    private fun trendColor(trend: Float): Int {
        val abs = abs(trend)
        if (abs > 2.0f/3f) {
            return 0xFC5052
        }
        return -1
    }

    // data / state
    private var arrowColor = 0xFFFFFF
    private var arrowAlpha = 1f

    override fun build() {
        if (built) return
        built = true

        val scale = PixiStage.getCurrent().ui.scale

        val layout = HorizontalLayout()
        layout.gap = 7.5f * scale
        container = LayoutBox(layout)

        txt = TextFieldFactory.create(inspector.fontStyle)
        txt.alignment = 0
        txt.setWidth(200 * scale)
        container.addChild(txt)

        val arrowImage = YoStage.instance.textStyle.createBitmap("arrow1")
        arrowImage.setSourceIndex(2)
        arrow = ArrowWidget(arrowImage)
        arrow.setAngle(0.5235988f)
        container.addChild(arrow)
    }

    override fun release() {

    }

    override val view: DisplayObject
        get() = container

    override fun updateColors() {
        applyColors()
    }

    override fun refresh() {
        val weatherUi = YoStage.instance.weatherUi
        val weather = inspector.momentModel.weather
        val pressure = weather.pressure

        var info = ""
        val prefix = LocalizedStrings.translate("Pressure")

        var visible = weather.hasWeather
        var missing = false

        var arrowVisible = false

        arrowColor = inspector.color2
        arrowAlpha = inspector.alpha2

        var errorCode: String? = null

        if (visible) {
            errorCode = pressure.error
            if (errorCode != null) {
                // Missing-data errors hide the whole item. Other errors are shown as text and skip
                // the arrow.
                if (weatherUi.isMissing(errorCode)) {
                    visible = false
                } else {
                    info = weatherUi.formatWithSource(prefix, errorCode)
                    missing = true
                }
            }
        }

        container.isVisible = visible

        // Returning here changes only the container's visibility and leaves the previous text and
        // arrow state as they were.
        if (!visible) return

        if (!missing) {
            info = prefix + " " + WeatherText.describePressure(weather)
            arrowAlpha = 1.0f
            val delta: Float = WeatherText.getPressureValue(weather)
            // A NaN trend leaves the arrow hidden and keeps the tint set above.
            if (!delta.isNaN()) {
                val trendColor = trendColor(delta)
                if (trendColor != -1) {
                    arrowColor = trendColor
                    arrowAlpha = 0.7f
                }
                arrowVisible = true
                arrow.setAngle((getArrowAngle(delta) * PI / 180).toFloat())
            }
        }

        txt.text = info
        container.requestRedraw()

        arrow.isVisible = arrowVisible
        applyColors()
    }

    private fun applyColors() {
        txt.multColor = inspector.color2
        txt.alpha = inspector.alpha2
        arrow.image.color = arrowColor
        // Arrow alpha is scaled by the inspector alpha, so a strong trend's 0.7 with alpha2 at 0.8
        // gives 0.56.
        arrow.image.alpha = arrowAlpha * inspector.alpha2
    }

    companion object {
        /**
         * Returns pressure arrow angle for the given trend.
         * @param trend  pressure trend, positive values mean increasing pressure
         * @return arrow angle in degrees, or Float.NaN if the trend is NaN
         */
        fun getArrowAngle(trend: Float): Float {
            if (trend.isNaN()) {
                severe("PressureArrow, trend is Float.NaN, trend=$trend")
                return Float.NaN
            }

            // Angle table:
            val abs: Float = abs(trend)
            var result: Float
            // Worked values: trend 1.0 gives 70, which is negated to -70 and returns -160. Trend
            // -0.5 gives 25 and returns -65. Trend 0.1 gives 0 and returns -90.
            result = if (abs > 2f / 3f) {
                70f
            } else if (abs > 0.7f / 3f) {
                25f
            } else {
                0f
            }

            // Positive trends negate the offset before the fixed -90 shift, so rising pressure
            // tilts the arrow the other way.
            if (trend > 0) {
                result = -result
            }

            return (result - 90f)
        }
    }
}
