/*
 * Asks for background location access when widgets or the wallpaper need the current location.
 * shouldShowBackgroundLocation gates the guide on API level, the missing permission, the user's
 * remind-later choice and a two-day wait. These are kept in
 * GeneralOptions.backgroundLocationDisabledGuide. launch builds a BackgroundLocationPermission
 * request with a rationale, stamps the time and waits. When the request reports a change,
 * onDismissed stores the remind-later choice and disposes the guide unless it was cancelled.
 */
package yo.activity.guide

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import rs.core.locale.LocalizedStrings
import rs.core.time.TimeUtil
import yo.core.options.GeneralOptions
import yo.host.BackgroundLocationPermission
import yo.host.HostApp
import yo.lib.mp.guide.TimedGuide

class LocationPermissionGuide(host: AndroidGuideController) : TimedGuide(host) {
    private var locationDialog: BackgroundLocationPermission? = null
    private val dismissAction = {
        onDismissed()
    }

    private fun onDismissed() {
        // Throws IllegalStateException if a change arrives while no request is held.
        val dialog = locationDialog ?: throw IllegalStateException("Required value was null.")
        // With remindLater false, shouldShowBackgroundLocation returns false from then on.
        GeneralOptions.backgroundLocationDisabledGuide.show = dialog.remindLater
        locationDialog = null

        if (cancelled) {
            return
        }

        dispose3()
    }

    override fun launch() {
        val fragment = (this.host as AndroidGuideController).mainFragment()

        val controller = fragment.permissionUiController
        val locationDialog = BackgroundLocationPermission(controller, 2)
        val hasWidgets = HostApp.widgetController.getControllers().isNotEmpty()
        val hasUsers = HostApp.isActiveState
        val rationale = if (hasWidgets) {
            LocalizedStrings.translate("YoWindow widgets are not able to display your current location.")
        } else if (hasUsers) {
            LocalizedStrings.translate("YoWindow Wallpaper is not able to display your current location.")
        } else {
            // error throws IllegalStateException; shouldShowBackgroundLocation checks for one of
            // these two cases before the guide is started.
            error("no wallpaper or widgets found")
        }

        locationDialog.setRationale(rationale)
        locationDialog.setReminderEnabled(true)
        locationDialog.changes.add(dismissAction)

        val t0 = TimeUtil.now()
        GeneralOptions.backgroundLocationDisabledGuide.timestamp = t0
        this.locationDialog = locationDialog
        locationDialog.request()
    }

    override fun onFinishing() {
        super.onFinishing()
        if (cancelled) {
            // The request is reset and dropped only on cancellation; otherwise onDismissed clears
            // it.
            locationDialog?.reset()
            locationDialog = null
        }
    }

    companion object {

        fun shouldShowBackgroundLocation(activity: Activity): Boolean {
            if (Build.VERSION.SDK_INT < 29) {
                return false
            }

            val status = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            if (status == PackageManager.PERMISSION_GRANTED) {
                // Granting resets the stamp to 0, so if the permission is revoked later, the
                // two-day wait does not delay the guide.
                GeneralOptions.backgroundLocationDisabledGuide.timestamp = 0L
                return false
            }

            val option = GeneralOptions.backgroundLocationDisabledGuide

            if (!option.show) {
                return false
            }
            val t = TimeUtil.now()
            // Stamped yesterday at 23:00 and now 10:00 gives 11 h, under 48 h (172,800,000 ms), so
            // the result is false. A stamp of 0 passes this check.
            if (!TimeUtil.isToday(option.timestamp) && t - option.timestamp < 172800000L) {
                return false
            }

            val hasWidgets = HostApp.widgetController.getControllers().isNotEmpty()
            val hasUsers = HostApp.isActiveState
            val caseValid = HostApp.model.locationManager.isGeoLocationEnabled && (hasUsers || hasWidgets)
            return  caseValid
        }
    }

}
