/*
 * Walks the user to the landscape organizer in two hops: a tooltip on the landscape button, then
 * the organizer itself. Launch starts a 10_000 timer and builds the tooltip on the GL thread. A
 * tap moves to the main thread, stops the timer and opens the organizer with params taken from
 * this guide's fields. The guide finishes when the tooltip reports action 1, when the organizer
 * returns while the guide is still active, or when the timer runs out before a tooltip exists. The
 * fields are read when the tooltip and the organizer are built, so set them before launch.
 */
package yo.lib.mp.guide

import rs.core.App
import rs.core.MathUtil
import rs.core.event.Event
import rs.core.event.ObjectEventListener
import rs.core.event.UnitSignal
import rs.core.locale.localize
import rs.core.p
import rs.core.service.Analytics
import yo.core.options.GeneralOptions
import yo.lib.mp.gl.view.screen.header.ButtonTooltipController
import yo.lib.mp.model.ui.LandscapeOrganizerResult

class LandscapesDiscoveryGuide(host: GuideController): TimedGuide(host) {
    var scrollToMiddle = false
    private var galleryAndCameraButtonsDiscovery = false
    private var organizerTooltip: ButtonTooltipController? = null
    /**
     * Becomes true from tooltip action 1, or from an organizer result that confirms the gallery
     * and camera discovery; PhotoLandscapeGuide reads it after this guide finishes.
     */
    private var organizerFinished = false
    val organizerEvent = UnitSignal()
    /**
     * Handed to the tooltip as its actionCode; it stays 2 unless setDiscoveryStep changes it.
     */
    private var discoveryStep = 2

    /**
     * Set when another guide starts this one inside its own run (PhotoLandscapeGuide).
     */
    var isNested = false

    var scrollToLandscape: String? = null
    var title: String? = "Landscape collection".localize()

    override fun launch() {
        p("LandscapesDiscoveryGuide.launch()")
        startTimer(10_000)
        // The tooltip is built on the GL thread; the disposed check drops the task if the guide
        // was torn down before it ran.
        window.glThreadController.postTask {
            if (disposed) return@postTask
            showLandscapeOrganizer()
        }
    }

    /**
     * With a tooltip up, the timeout only dismisses it and does not call finish here; before the
     * tooltip exists, finish is posted to the main thread.
     */
    override fun onTimedOut() {
        window.glThreadController.postTask {
            if (disposed) return@postTask

            val organizerTooltip = organizerTooltip
            if (organizerTooltip != null) organizerTooltip.dismiss()
            else {
                App.mainThread().postTask { finish() }
            }
        }
    }

    /**
     * Handles a single tooltip result: it removes itself first, so later signals are ignored. The
     * cast assumes every event on actionSignal is a ButtonGuideEvent.
     */
    private inner class OrganizerResultListener: ObjectEventListener<Event> {
        override fun onEvent(event: Event) {
            val value = event as ButtonTooltipController.ButtonGuideEvent
            value.controller.actionSignal.removeListener(this)
            // Any action other than 1 stores false and does not finish the guide here.
            organizerFinished = value.action == 1
            if (organizerFinished) {
                App.mainThread().postTask {
                    if (disposed) return@postTask
                    finish()
                }
            }
        }
    }
    private val organizerResultListener = OrganizerResultListener()

    companion object {
        // Never shown once the landscape button was tapped or a landscape was chosen, and in that
        // case the counter is left alone. Otherwise it returns true when the counter passes
        // isPowerOfTwoExceptOne, with no change; if not, the counter is bumped and false is
        // returned.
        fun isFirstShowAllowed(): Boolean {
            if (GeneralOptions.isLandscapeButtonTapped || GeneralOptions.isLandscapeWasSelected) return false
            if (MathUtil.isPowerOfTwoExceptOne(GeneralOptions.landscape_discovery_guide_remind_counter)) return true
            GeneralOptions.landscape_discovery_guide_remind_counter++
            return false
        }
    }


    fun isOrganizerFinished(): Boolean {
        return this.organizerFinished
    }

    fun setDiscoveryStep(value: Int) {
        this.discoveryStep = value
    }

    fun setOrganizerFinished(value: Boolean) {
        this.organizerFinished = value
    }

    fun setGalleryAndCameraButtonsDiscovery(value: Boolean) {
        galleryAndCameraButtonsDiscovery = value
    }

    /**
     * Builds the tooltip on the landscape button and keeps it in organizerTooltip, which
     * onTimedOut uses to choose between dismissing and finishing.
     */
    private fun showLandscapeOrganizer() {
        val tooltip = ButtonTooltipController(screen.landscapeButton, {
            // Runs on the app thread. The timer is stopped before the organizer opens so a timeout
            // cannot dismiss the tooltip mid-flow. A window that is not interactive finishes the guide
            // instead of opening the organizer.
            App.mainThread().postTask {
                if (disposed) {
                    finish()
                    return@postTask
                }
                stopTimer()
                if (!window.isInteractive) {
                    finish()
                    return@postTask
                }
                openLandscapeOrganizer()
            }
        })
        // A null title shows an empty label.
        tooltip.setLabelText(this.title ?: "")
        tooltip.actionCode = this.discoveryStep
        tooltip.actionSignal.addListener(organizerResultListener)
        tooltip.show()
        this.organizerTooltip = tooltip
    }

    private fun openLandscapeOrganizer() {
        // Example: scrollToLandscape null, scrollToMiddle false and gallery discovery on give two
        // keys, extra_scroll_to_middle=false and extra_gallery_and_camera_buttons_discovery=true.
        // The middle key is always present; the other two appear only when set.
        val params = HashMap<String, Any>()
        val scrollTo = this.scrollToLandscape
        if (scrollTo != null) {
            params["extra_scroll_to_landscape"] = scrollTo
        }
        params["extra_scroll_to_middle"] = scrollToMiddle
        if (galleryAndCameraButtonsDiscovery) {
            params["extra_gallery_and_camera_buttons_discovery"] = true
        }
        // Listeners hear organizerEvent before the analytics event and before the organizer opens.
        organizerEvent.fire()
        val p = HashMap<String, String>()
        p["name"] = "landscape_discovery_guide_open_landscape"
        Analytics.logEvent("action", p)
        window.openLandscapeOrganizer(null, params) { result ->
            this.onLandscapeOrganizerFinish(result)
        }
    }

    /**
     * This method only ever raises organizerFinished and never clears it, so a true from the
     * tooltip listener stands. The active check skips finish when the guide has already ended, for
     * example through the tooltip path.
     */
    private fun onLandscapeOrganizerFinish(result: LandscapeOrganizerResult) {
        val isGalleryAndCameraButtonsDiscovery = result.isGalleryAndCameraButtonsDiscovery
        if (galleryAndCameraButtonsDiscovery && isGalleryAndCameraButtonsDiscovery) {
            organizerFinished = true
        }
        if (active) {
            finish()
        }
    }

    override fun onFinishing() {
        super.onFinishing()
        // Only a launched run that lasted more than 5000 past launchTime bumps the reminder
        // counter; a quicker close leaves it unchanged.
        if (isLaunched && App.time - launchTime > 5000) GeneralOptions.landscape_discovery_guide_remind_counter++
    }
}
