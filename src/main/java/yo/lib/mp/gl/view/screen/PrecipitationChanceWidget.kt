/*
 * Builds a small non-interactive row that shows a precipitation label and its chance as a
 * percentage, and keeps the row current from the moment model. Construction puts two transparent
 * button widgets in a horizontal box inside a padded container, listens for moment-model changes
 * and runs updateChance once. Every later change or refresh call runs it again. The owner places
 * the row through getContainer and calls unsubscribe to drop the listener.
 */
package yo.lib.mp.gl.view.screen

import kotlin.math.roundToInt
import rs.core.CoreConfig
import rs.core.event.ObjectEventListener
import rs.core.locale.LocalizedStrings
import rs.core.system.DeviceInfo
import rs.lib.mp.gl.ui.ButtonWidget
import rs.lib.mp.ui.ContentControl
import rs.lib.mp.ui.LayoutBox
import rs.lib.mp.ui.layout.HorizontalLayout

class PrecipitationChanceWidget(private val screen: LandscapeScreen) {
    private val chanceContainer: ContentControl
    private val chanceLabel: ButtonWidget
    private val chanceValue = ButtonWidget()
    private val weatherListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateChance()
        }
    }

    init {
        val uiManager = screen.requireStage().ui
        val unit = uiManager.scale
        val controlStyle = uiManager.getControlStyle()

        val layout = HorizontalLayout()
        val container = LayoutBox(layout)
        chanceLabel = ButtonWidget().apply {
            name = "RsButtonTransparent"
        }
        chanceLabel.isInteractive = false
        chanceLabel.init()
        chanceLabel.setHorizontalPaddingRtl(0f)
        // Outside release mode the smaller font is used, and chanceValue shares this style below.
        var labelStyle = controlStyle.mediumFontStyle
        if (!DeviceInfo.isReleaseMode()) {
            labelStyle = controlStyle.smallFontStyle
        }
        chanceLabel.ensureLabel().fontStyle = labelStyle
        container.addChild(chanceLabel)

        chanceValue.name = "RsButtonTransparent"
        chanceValue.init()
        chanceValue.setHorizontalPaddingRtl(0f)
        chanceValue.minWidth = 0f
        chanceValue.ensureLabel().fontStyle = labelStyle
        container.addChild(chanceValue)

        chanceContainer = ContentControl(container).apply {
            name = "precipitationChance"
            isInteractive = false
            handlesMotion = false
            isVisible = false
            val padding = unit * 4f
            setLeftPadding(padding)
            setRightPadding(padding)
        }

        screen.view.momentWindow.momentModel.changes.addListener(weatherListener)
        // Hidden until updateChance decides, so the screen is invalidated only if the row actually
        // turns visible.
        chanceContainer.isVisible = false
        updateChance()
    }

    private fun updateChance() {
        val screenView = screen.view
        val precipitationPart = screenView.momentWindow.momentModel.weather.sky.precipitation

        // NaN marks "no chance data" and hides the row through the check below.
        val chance = if (precipitationPart.isProvided()) precipitationPart.probability else Float.NaN
        // Shows only with real data, no fake weather or photo, no pending live transition and
        // display mode 0; any failing condition hides the row.
        val visible = !chance.isNaN()
                && !CoreConfig.fakeWeather
                && !CoreConfig.fakePhoto
                && !screenView.momentWindow.momentController.isLiveTransitionPending()
                && screenView.displayMode == 0
        // Invalidates the screen only when visibility flips, not on every update.
        if (chanceContainer.isVisible != visible) {
            chanceContainer.isVisible = visible
            screen.invalidate()
        }
        // A hidden row keeps its old texts.
        if (!visible) return

        val type = precipitationPart.mode
        // Mixed snow and rain is labelled as rain, and unknown modes fall back to the generic
        // label, which is then translated.
        val label = when (type) {
            "rain" -> "Rain chance"
            "snow" -> "Snow chance"
            "snowAndRain" -> "Rain chance"
            else -> "Precipitation chance"
        }

        chanceLabel.setLabelText(LocalizedStrings.translate(label))
        // Probability is a fraction: 0.345 becomes 34.5, which rounds to 35 and shows as "35%".
        val chanceText = (chance * 100).roundToInt().toString() + "%"
        chanceValue.setLabelText(chanceText)
    }

    fun unsubscribe() {
        screen.view.momentWindow.momentModel.changes.removeListener(weatherListener)
    }

    fun getContainer(): ContentControl = chanceContainer

    fun refresh() {
        updateChance()
    }

}
