/*
 * Fills a WindLayout with the current wind speed, gust, unit, compass direction and arrow.
 * onUpdate picks one of four states. With no data, everything is hidden. When calm, only "Calm" is
 * shown. With a variable direction, the speed and unit are combined in the unit text. With a known
 * direction, the speed value, unit, compass text and a rotated arrow are all shown. Every update
 * then reapplies colors and invalidates the layout, so WindLayout.doLayout repositions only the
 * visible fields. A NaN speed is shown as empty text and reported through the crash reporter on
 * the thread controller.
 */
package yo.lib.mp.gl.ui.inspector.phone

import kotlin.math.abs
import rs.core.App
import rs.core.locale.translate
import rs.core.service.CrashReporter
import rs.core.unit.UnitLabels
import rs.core.unit.UnitSystems
import rs.lib.mp.pixi.DisplayObject
import yo.core.weather.WeatherText
import yo.core.weather.part.WindPart

class WindItem : InspectorPart() {
    /**
     * The layout is built on first access from the inspector's font styles.
     */
    private val layout: WindLayout by lazy { createLayout() }

    private fun createLayout(): WindLayout {
        return WindLayout(inspector)
    }

    override fun onAttach() {
        onUpdate()
    }

    override fun onDispose() {
    }

    override val view: DisplayObject get() {
        return layout
    }

    private fun onConfigChanged() {
        updateColors()
    }

    override fun onUpdate() {
        val model = inspector.momentModel
        val weather = model.weather
        val wind = weather.wind
        val windSpeed = wind.speed.value

        // Only the known-direction branch sets this to true; every other path ends with the arrow
        // hidden.
        var isArrowVisible = false
        // Wind is shown only when the speed carries no error and the weather has data.
        if (wind.speed.error == null && weather.hasWeather) {
            layout.directionText.isVisible = true
            // Only an exact zero counts as calm; even a tiny nonzero speed takes the numeric path.
            if (windSpeed == 0f) {
                layout.speedValue.isVisible = false
                layout.unitText.isVisible = false
                val calmString = "Calm".translate()
                layout.directionText.text = calmString
            } else {
                val speedKey = "wind_speed"
                val speedUnit = UnitSystems.currentSystem.unitFor(speedKey)
                var speedText = ""
                // A NaN speed leaves speedText empty. The gust test below then compares against
                // NaN, which is false, so no gust is appended either.
                if (!windSpeed.isNaN()) {
                    speedText = UnitSystems.formatValue(speedKey, abs(windSpeed), false)
                } else {
                    val submitter = {
                        logWindError(wind)
                    }
                    App.getThreadController().post(submitter)
                }

                val gust = wind.gust.value
                // A gust is appended only if it is a number, differs from the speed by more than
                // 0.01, and formats to different text. For example, speed 5 with gust 9 gives
                // "5-9", while speed 5 with gust 5.004 gives "5".
                if (!gust.isNaN() && abs(abs(windSpeed) - abs(gust)) > 0.01) {
                    val gustText = UnitSystems.formatValue(speedKey, abs(gust), false)
                    if (gustText != speedText) {
                        speedText += "-" + gustText
                    }
                }
                val direction = wind.direction
                if (direction.isUnset()) {
                    layout.speedValue.isVisible = false
                    // Both non-null assertions require the unit system to define a unit for
                    // "wind_speed"; otherwise this throws.
                    layout.unitText.text = speedText + " " + UnitLabels.getLabel(speedUnit!!)
                    layout.unitText.isVisible = true
                    layout.directionText.text = "Variable".translate()
                } else {
                    isArrowVisible = true
                    val windDirection = direction.value
                    // The direction in degrees becomes radians with no offset; for example, 90
                    // degrees gives about 1.571.
                    val arrowAngle = windDirection * Math.PI / 180
                    layout.arrow.setAngle(arrowAngle.toFloat())
                    layout.unitText.text = UnitLabels.getLabel(speedUnit!!)
                    layout.unitText.isVisible = true
                    layout.directionText.text = WeatherText.compassDirection(windDirection, true, false)
                    layout.speedValue.text = speedText
                    layout.speedValue.isVisible = true
                }
            }
        } else {
            layout.speedValue.isVisible = false
            layout.directionText.isVisible = false
            layout.unitText.isVisible = false
        }

        layout.arrow.isVisible = isArrowVisible
        updateColors()
        layout.invalidateLayout()
    }

    private fun updateColors() {
        val color = inspector.color2
        val alpha = inspector.alpha2

        val arrow = layout.arrow
        // The arrow image stays white and takes only the inspector's alpha, while the three texts
        // are also tinted with the secondary color.
        arrow.image.color = 0xffffff
        arrow.image.alpha = alpha

        val speedValue = layout.speedValue
        speedValue.multColor = color
        speedValue.alpha = alpha

        val directionText = layout.directionText
        directionText.multColor = color
        directionText.alpha = alpha

        val unitText = layout.unitText
        unitText.multColor = color
        unitText.alpha = alpha
    }

    /**
     * Attaches the wind part's string form under the key "wind" before recording the exception, so
     * the report carries the offending values.
     */
    private fun logWindError(wind: WindPart) {
        val e = IllegalStateException("windSpeed is NaN")
        CrashReporter.Companion.setString("wind", wind.toString())
        CrashReporter.Companion.recordException(e)
    }
}
