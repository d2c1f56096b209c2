package yo.lib.mp.guide

import rs.core.locale.LocalizedStrings
import rs.core.service.Analytics
import yo.core.options.GeneralOptions

class WaterPhotoGuide(host: GuideController) : ActionGuide(host) {

    init {
        promoPanel.buttonText = LocalizedStrings.translate("Water on photos is moving now!")
        promoPanel.message = LocalizedStrings.translate("The waves reflect the actual wind speed")
        promoPanel.buttonLabel = LocalizedStrings.translate("Try")
        promoPanel.featureId = "venice_water"
    }

    override fun onPrimaryAction() {
        // The landscape is opened from the GL thread, not the thread that delivers the button
        // action. A server landscape's URL is its id.
        window.glThreadController.post { window.loadLandscape("http://landscape.weatherapp.example/l/2544", false) }
    }

    override fun onSecondaryAction() {
        // Finishing an inactive guide records an exception, so this returns early instead.
        if (!this.active) return
        finish()
    }

    override fun onDismissAction() {
        // The feature is marked seen only if the panel closed by timeout.
        if (promoPanel.isTimedOut()) {
            GeneralOptions.markFeatureSeen("waterOnPhoto")
            Analytics.sendEvent("water_on_photo_seen", null)
        }
    }

}
