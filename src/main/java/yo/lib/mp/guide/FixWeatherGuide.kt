/*
 * Tooltip guide that points at the screen's report-weather button. Its show rule lives in the
 * companion, and a timed-out run bumps the same reminder counter that the rule reads.
 */
package yo.lib.mp.guide

import rs.core.MathUtil
import rs.core.locale.localize
import rs.core.system.DeviceInfo
import rs.lib.mp.gl.ui.ButtonWidget
import yo.core.options.GeneralOptions

class FixWeatherGuide(host: GuideController): TooltipGuide(host) {
    init {
        serviceKey = "ugc_weather_button_guide_launch"

        tooltipTitle = "Fix Weather".localize()
        helpText = "reportWeatherButton"
    }

    override fun getButton(): ButtonWidget {
        return screen.reportWeatherButton
    }

    override fun onFinishing() {
        super.onFinishing()
        // Only a timeout counts here; any other finish leaves the counter for the next check.
        if (isTimedOut()) {
            GeneralOptions.report_weather_guide_remind_counter++
        }
    }

    companion object {
        /**
         * Needs report-weather support and an unseen "reportWeatherButton" feature. It then
         * returns true when the counter passes isPowerOfTwoExceptOne and leaves the counter
         * unchanged; otherwise it bumps the counter and returns false.
         */
        fun isFirstShowAllowed(): Boolean {
            if (DeviceInfo.isReportWeatherAvailable() && !GeneralOptions.isFeatureSeen("reportWeatherButton")) {
                if (MathUtil.isPowerOfTwoExceptOne(GeneralOptions.report_weather_guide_remind_counter)) {
                    return true
                }
                GeneralOptions.report_weather_guide_remind_counter++
            }
            return false
        }
    }
}
