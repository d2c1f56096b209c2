/*
 * Shows the Easter egg hunt welcome panel when this timed guide launches. It sends an analytics
 * event and fills a native layout with translated texts and a Start button. Finishing the panel
 * finishes the guide, and the welcome counts as seen only when the panel is cancelled after timing
 * out.
 */
package yo.lib.mp.guide

import rs.core.locale.LocalizedStrings
import rs.core.service.Analytics
import yo.lib.mp.model.options.EggHuntOptions

class EggHuntGuide(host: GuideController) : TimedGuide(host) {
    override fun launch() {
        Analytics.sendEvent("eggHunt", mapOf("action" to "welcome"))
        val window = host.window.nativeUi.createLayout()

        window.buttonText = LocalizedStrings.translate("Easter egg hunt")
        window.message = LocalizedStrings.formatString("Try to find {0} eggs we have hidden in YoWindow", "16")
        window.buttonLabel = LocalizedStrings.translate("Start")
        window.featureId = "egg_hunt_welcome"
        window.onFinish = { finish() }
        window.onCancel = {
            if (window.isTimedOut()) {
                EggHuntOptions.isWelcomeSeen = true
            }
        }
        window.show()
    }
}
