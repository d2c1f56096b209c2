/*
 * Offers one landscape in the promo panel, labelled with its localized manifest name. The primary
 * action loads it, the secondary action finishes the guide, and dismissing a ready panel marks
 * featureId seen and logs the offer.
 */
package yo.lib.mp.guide

import rs.core.locale.localize
import rs.core.service.Analytics
import yo.core.options.GeneralOptions
import yo.lib.mp.model.landscape.LandscapeInfoCollection

class NewLandscapeGuide(host: GuideController, landscapeId: String, hint: String?): ActionGuide(host) {


    private val landscapeId: String
    /**
     * Starts as the landscape id; change it before the panel is dismissed to mark a different
     * feature as seen.
     */
    var featureId: String
    init {
        this.landscapeId = landscapeId
        featureId = landscapeId
        promoPanel.featureId = hint
        // Throws IllegalStateException during construction when the landscape's manifest has no
        // name.
        val name = checkNotNull(LandscapeInfoCollection.get(landscapeId).manifest.name)
        promoPanel.buttonText = name.localize()
        promoPanel.message = "New landscape".localize()
        promoPanel.buttonLabel = "Open".localize()
    }

    override fun onPrimaryAction() {
        // The panel's action comes on the main thread; the landscape opens on the GL thread.
        window.glThreadController.post { window.loadLandscape(landscapeId, false) }
    }

    override fun onSecondaryAction() {
        if (active) {
            finish()
        }
    }

    override fun onDismissAction() {
        // A panel that never became ready neither marks the feature seen nor logs.
        if (!promoPanel.ready) return
        GeneralOptions.markFeatureSeen(featureId)
        val p = HashMap<String, String>()
        p["featureId"] = featureId
        Analytics.logEvent("new_landscape_offered", p)
    }
}
