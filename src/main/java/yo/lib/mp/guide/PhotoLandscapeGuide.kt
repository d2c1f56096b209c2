/*
 * Offers adding a user photo as a landscape. Launch, on the app thread, switches the offer off
 * with a -1 count and shows a panel. The panel's action starts a nested LandscapesDiscoveryGuide,
 * its cancel stores remindMeLater, and its dismiss goes to remindLater. When the nested guide
 * finishes, resultListener reads its organizerFinished flag, drops the reference and finishes this
 * guide if it is still active.
 */
package yo.lib.mp.guide

import rs.core.App
import rs.core.event.ObjectEventListener
import rs.core.locale.localize
import rs.core.p
import rs.core.service.Analytics
import yo.core.options.GeneralOptions

class PhotoLandscapeGuide(host: GuideController): TimedGuide(host) {

    /**
     * Copied from the panel's visible flag on cancel; it decides whether remindLater advances the
     * offer.
     */
    private var remindMeLater = false
    private var discoveryGuide: LandscapesDiscoveryGuide? = null
    private val resultListener = LandscapeResultListener()

    private inner class LandscapeResultListener: ObjectEventListener<Guide> {

        override fun onEvent(value: Guide) {
            // discoveryGuide is set before start2, so it is non-null for the finish event; it is
            // cleared right after.
            val a = checkNotNull(discoveryGuide)
            p("cancelled=${a.isOrganizerFinished()}")
            if (a.isOrganizerFinished()) {
                remindLater()
            }
            discoveryGuide = null
            if (!this@PhotoLandscapeGuide.active) return
            finish()
        }
    }

    private fun remindLater() {
        p("skipped, remindMe=${remindMeLater}")
        // Nothing is advanced once a photo landscape exists; this early return also skips the
        // finish below.
        if (GeneralOptions.photo_landscape_made) return
        if (remindMeLater) {
            GeneralOptions.advanceOfferLaunch("photoLandscape", 2)
        }
        if (!active) return
        finish()
    }

    private fun showDiscoveryWindow() {
        val p = host.window.nativeUi.createLayout()
        p.message = "Add your photo to YoWindow".localize()
        p.buttonLabel = "Add".localize()
        p.featureId = "eiffel_tower"
        p.ready = true
        p.visible = true
        p.iconText = "Remind Me Later".localize()
        p.onFinish = { launchLandscapeGuide() }
        p.onCancel = { remindMeLater = p.visible }
        p.onDismiss = { remindLater() }
        p.show()
    }

    private fun launchLandscapeGuide() {
        Analytics.logEvent("photo_landscape_button_discovery", null)
        val co = LandscapesDiscoveryGuide(host)
        // The nested guide is configured, and the finish listener added, before start2, so a
        // finish during start is still heard.
        co.isNested = true
        co.title = "Add your photo to YoWindow".localize()
        co.setGalleryAndCameraButtonsDiscovery(true)
        co.setDiscoveryStep(2)
        co.finishedEvent.addListener(resultListener)
        discoveryGuide = co
        co.start2()
    }

    override fun launch() {
        App.threadHost.assertThread()
        Analytics.logEvent("photo_landscape_guide_launch", null)
        // A launch count of -1 turns this offer off once it has launched.
        GeneralOptions.setOfferLaunchCount("photoLandscape", -1L)
        showDiscoveryWindow()
    }
}
