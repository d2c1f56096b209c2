/*
 * A debug slider from 50 to 10000 whose value is written into the debug weather's visibility, and
 * which shows or hides itself following DebugOptions.isVisibilityVisible. It takes its starting
 * value from the current weather's visibility distance when added to a stage and tracks option
 * changes only while staged.
 */
package yo.lib.mp.gl.ui

import kotlin.math.roundToInt
import rs.core.event.ObjectEventListener
import rs.core.locale.LocalizedStrings
import yo.lib.mp.gl.view.screen.LandscapeScreen
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions

class VisibilitySlider(private val screen: LandscapeScreen) : Slider() {
    init {
        name = "visibilitySlider"
    }

    private val weatherListener = ObjectEventListener<Slider> {
        val perc = getValue()
        // Nothing to drive while no debug weather stands in for the live one.
        val weather = YoModel.debugWeather ?: return@ObjectEventListener
        weather.visibility.clear()
        // The top of the range stands for unlimited visibility; any lower value is used as the
        // distance as is.
        if (perc == 10000f) {
            weather.visibility.detail.value = Float.POSITIVE_INFINITY
        } else {
            weather.visibility.detail.value = perc
        }
        // Clear, then update, markFresh and flushChanges run in this order for each change.
        weather.visibility.update()
        weather.markFresh()
        weather.flushChanges()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val uiManager = requireStage().ui
        height = 10 * uiManager.scale
        minValue = 50f
        maxValue = 10000f
        // Setting the value before weatherListener is attached keeps this starting value from
        // being written into the debug weather.
        setValue(screen.yoWindow.sceneModel.location.weatherLocation.current.weatherData.visibility.distance)
        onChange.addListener(weatherListener)
        formatter = RoundFormatter()
        prefix = LocalizedStrings.translate("Visibility") + " "
        YoModel.options.onChange.addListener(visibilityListener)
        isVisible = DebugOptions.isVisibilityVisible
    }

    override fun doStageRemoved() {
        YoModel.options.onChange.removeListener(visibilityListener)
        super.doStageRemoved()
    }

    override var isVisible: Boolean
        get() = super.isVisible
        set(value) {
            // Becoming visible clears any visibility held by the debug weather and flushes it;
            // hiding changes nothing there.
            super.isVisible = value
            if (!value) return
            val weather = YoModel.debugWeather ?: return
            weather.visibility.clear()
            weather.markFresh()
            weather.flushChanges()
        }

    private val visibilityListener: ObjectEventListener<Any?> = ObjectEventListener<Any?> {
        // The visibility change is posted as a task through threadController rather than applied
        // during option dispatch.
        threadController.postTask {
            isVisible = DebugOptions.isVisibilityVisible
        }
    }

    class RoundFormatter : Slider.ValueFormatter() {
        override fun format(f: Float): String {
            // Values are shown as whole numbers: 1234.6 is shown as "1235".
            return "${f.roundToInt()}"
        }
    }
}
