/*
 * Promo panel offering any landscape for free. The primary action opens the landscape organizer
 * with no arguments, and the secondary action finishes the guide only while it is active.
 * Dismissing a ready panel sets openAnyLandscapeSeen and logs.
 */
package yo.lib.mp.guide

import rs.core.locale.localize
import rs.core.service.Analytics
import yo.core.options.GeneralOptions

class OpenAnyLandscapeGuide(host: GuideController): ActionGuide(host) {
    init {
        promoPanel.buttonText = "Open any landscape for free".localize()
        promoPanel.message = null
        promoPanel.buttonLabel = "Select a landscape".localize()
        promoPanel.featureId = "open_any_landscape"
    }

    override fun onPrimaryAction() {
        host.window.openLandscapeOrganizer()
    }

    override fun onSecondaryAction() {
        if (!active) return
        finish()
    }

    override fun onDismissAction() {
        if (!promoPanel.ready) return
        GeneralOptions.openAnyLandscapeSeen = true
        Analytics.logEvent("open_any_landscape_offered", null)
    }
}
