/*
 * Wraps a plain ButtonWidget as a non-interactive, labelled control.
 */
package yo.lib.mp.gl.view.screen

import rs.core.locale.LocalizedStrings
import rs.lib.mp.gl.ui.ButtonWidget
import rs.lib.mp.ui.ContentControl

class WeatherForecastButton : ContentControl(createButton()) {

    /**
     * Font and translated label are applied once the control is added, because the stage's UI
     * style is needed; validate then lays the button out.
     */
    override fun doAdded() {
        val fontStyle = requireStage().ui.controlStyle.mediumFontStyle
        val button = getContentView() as ButtonWidget
        button.fontStyle = fontStyle
        button.ensureLabel().text = LocalizedStrings.translate("Weather forecast")
        button.isInteractive = false
        button.validate()
    }

    companion object {
        private fun createButton(): ButtonWidget {
            return ButtonWidget()
        }
    }
}
