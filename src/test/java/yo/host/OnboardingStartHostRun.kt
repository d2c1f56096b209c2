package yo.host

import android.content.pm.PackageManager
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import yo.activity.onboarding.ConfirmationFragment
import yo.activity.onboarding.ExplanationFragment
import yo.app.R
import yo.core.options.PrefsStore
import yo.lib.mp.model.YoModel

/**
 * A fresh install whose remote config asks for the location onboarding, online, with no
 * location permission and no place known: the start goes through the onboarding. Next asks for the
 * permission; the user denies it, so the place the IP lookup found is offered; Yes makes it home and
 * the onboarding's finish opens the main screen.
 */
class OnboardingStartHostRun : FreshInstallRun() {
    init {
        System.setProperty("remoteconfig.location_onboarding", "true")
    }

    @Test
    fun theOnboardingLeadsToTheMainScreen() {
        val activity = start()
        waitFor { activity.currentFragment is ExplanationFragment }
        assertTrue(PrefsStore.isPrefLocationOnboardingSeen)
        activity.requireViewById<Button>(R.id.button).performClick()
        val asked = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })

        waitFor { activity.currentFragment is ConfirmationFragment && activity.findViewById<Button>(R.id.right_button) != null }
        val place = checkNotNull(activity.onboardingFlow?.ipLocation)
        assertTrue(activity.requireViewById<TextView>(R.id.top_text).text.contains(checkNotNull(place.name)))
        activity.requireViewById<Button>(R.id.right_button).performClick()

        mainScreen(activity)
        assertNull(activity.onboardingFlow)
        assertEquals(place.id, YoModel.locationManager.selectedId)
        assertEquals(place.id, YoModel.locationManager.findHomeLocationId())
    }
}
