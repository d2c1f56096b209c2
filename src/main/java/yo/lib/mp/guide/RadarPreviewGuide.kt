/*
 * Promotes the free weather map in an ActionGuide panel, configured at construction with
 * translated texts, a feature id and a locale-specific image path. The primary action starts an
 * immediate RadarButtonGuide through the window's guide controller. The secondary action finishes
 * this guide if it is still active. Dismissing the panel after it times out marks the feature seen
 * and logs it.
 */
package yo.lib.mp.guide

import rs.core.locale.LocalizedStrings
import rs.core.service.Analytics
import yo.core.options.GeneralOptions
import yo.core.AppBuild

class RadarPreviewGuide(host: GuideController) : ActionGuide(host) {

    init {
        promoPanel.buttonText = LocalizedStrings.translate("Weather map is free now")
        promoPanel.message = LocalizedStrings.translate("See where rain and clouds are moving.")  + " " + LocalizedStrings.translate("No limits!")
        promoPanel.buttonLabel = LocalizedStrings.translate("Next")
        promoPanel.featureId = "radar_preview"
        promoPanel.setLocaleInfo("http://" + AppBuild.serverHost + "/img/forever/radar_preview", "ru")
    }
    override fun onPrimaryAction() {
        // show radar button guide
        val next = RadarButtonGuide(window.guide)
        next.immediate = true
        window.guide.startGuide2(next)
    }

    override fun onSecondaryAction() {
        // Skips finish on an inactive guide, which Guide.finish would otherwise report to the
        // crash reporter.
        if (!this.active) return
        finish()
    }

    override fun onDismissAction() {
        // Only a timed-out panel marks the feature seen; other dismissals leave it eligible.
        if (promoPanel.isTimedOut()) {
            GeneralOptions.markFeatureSeen("unlimitedRadar")
            Analytics.sendEvent("unlimited_radar_seen", null)
        }
    }
}
