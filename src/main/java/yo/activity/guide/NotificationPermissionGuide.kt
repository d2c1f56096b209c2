/*
 * Guides the user to grant the notification permission used for the status-bar temperature on API
 * 33 and newer. shouldShowNotificationGuide gates the guide on build support, the permission still
 * being missing, no earlier request and a remind counter. launch shows a promo panel whose cancel
 * callback either requests the permission through the main fragment or finishes the guide. The
 * permission result marks the request as done and notifies the ongoing service. On denial it also
 * opens a help dialog, and in every case the guide then finishes.
 */
package yo.activity.guide

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.text.SpannableStringBuilder
import rs.core.MathUtil
import rs.core.Platform
import rs.core.android.AndroidUtil
import rs.core.locale.LocalizedStrings
import yo.core.AppBuild
import yo.core.options.GeneralOptions
import yo.host.HostApp
import yo.host.ui.NotificationHelpDialog
import yo.lib.mp.PermissionCallback
import yo.lib.mp.window.ui.PromoPanel
import yo.lib.mp.guide.TimedGuide as Base

/**
 * Asks for the notification permission that is required to show the temperature in the status bar.
 */
class NotificationPermissionGuide(controller: AndroidGuideController) : Base(controller) {
    companion object {
        fun shouldShowNotificationGuide(): Boolean {
            // API 33 introduced POST_NOTIFICATIONS as a runtime permission, so older versions
            // never show this guide.
            if (Build.VERSION.SDK_INT < 33) return false
            if (!AppBuild.isTemperatureNotificationAvailable()) return false
            if (AndroidUtil.isPermissionGranted(Platform.getAppContext())) return false
            val generalOptions = GeneralOptions
            // Once a result has come back from the system prompt, the guide is never offered
            // again.
            if (generalOptions.notificationPermissionRequested) {
                return false
            }
            // The counter only advances when MathUtil.power2n rejects it, so a value it accepts
            // keeps returning true until onGuideNextClicked advances it.
            if (MathUtil.power2n(generalOptions.notificationPermissionGuideRemindCounter)) {
                return true
            }
            generalOptions.notificationPermissionGuideRemindCounter++
            return false
        }

        private fun onGuideNextClicked(panel: PromoPanel, guide: NotificationPermissionGuide) {
            if (panel.finished) {
                // Moving the counter on here takes it past the value that made
                // shouldShowNotificationGuide return true.
                GeneralOptions.notificationPermissionGuideRemindCounter++
            }
            // A panel that is still visible leads to the system prompt; otherwise the guide ends
            // without asking.
            if (panel.visible) {
                guide.requestNotificationPermission()
            } else {
                guide.finish()
            }
        }
        private fun onPermissionDenied(guide: NotificationPermissionGuide) {
            guide.showSettingsDialog()
        }

    }

    private var panel: PromoPanel? = null
    private val permissionResultHandler = object : PermissionCallback() {
        override fun onResult(grantResults: IntArray) {
            // An empty result finishes without recording a request, so the guide can be offered
            // again later.
            if (grantResults.isEmpty()) {
                finish()
                return
            }
            // Only the first entry is read because exactly one permission is requested.
            val result = grantResults[0]
            GeneralOptions.notificationPermissionRequested = true
            val ongoingService = HostApp.ongoingService
            // Runs on grant and on denial alike, and is skipped when no ongoing service exists.
            ongoingService?.onPermissionChanged()
            if (result == PackageManager.PERMISSION_DENIED) {
                onPermissionDenied(this@NotificationPermissionGuide)
            }
            finish()
        }
    }

    init {
        immediate = true
    }

    override fun launch() {
        val panel: PromoPanel = host.window.nativeUi.createLayout()
        panel.buttonText = LocalizedStrings.translate("Temperature in Status Bar")
        val ss = SpannableStringBuilder()
        ss.append(LocalizedStrings.translate("Allow YoWindow to show notifications"))
        var message = ss
        panel.message = message
        panel.summary = LocalizedStrings.translate("Required to display the current temperature in the Status Bar")
        panel.buttonLabel = LocalizedStrings.translate("Next")
        panel.featureId = "temperature_status"
        panel.onCancel = { onGuideNextClicked(panel, this) }
        panel.show()
        this.panel = panel
    }

    fun requestNotificationPermission() {
        // The host is cast to AndroidGuideController, which the constructor already requires; the
        // outcome arrives in permissionResultHandler.
        val fragment = (host as AndroidGuideController).mainFragment()
        fragment.askPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), permissionResultHandler)
    }

    private fun showSettingsDialog() {
        val activity = (host as AndroidGuideController).mainFragment().requireActivity()
        NotificationHelpDialog(activity).show()
    }

    override fun onDisposed() {
        panel?.begin()
    }
}
