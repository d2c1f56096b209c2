package yo.host

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import yo.lib.mp.model.YoModel

/**
 * A fresh install started from the launcher: the host loads, MainActivity shows the main
 * screen at once (the location onboarding is not asked for: remote config has no location_onboarding),
 * and the screen's window gets ready with the landscape of the selected place on its GL screen.
 */
class AppStartHostRun : FreshInstallRun() {
    @Test
    fun theLauncherOpensTheMainScreen() {
        val activity = start()
        mainScreen(activity)
        assertNull(activity.onboardingFlow)
        assertEquals("#home", YoModel.locationManager.selectedId)
    }
}
