package yo.activity

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import yo.app.R
import yo.host.FreshInstallRun
import yo.lib.mp.model.YoModel

/**
 * Links that open the app (issue 8). A weather link starts it: the start selects the place the link
 * names (Prague, which the stand-in server knows) and the main screen shows it. A landscape link then
 * reaches the running screen: the landscape organizer opens scrolled to that landscape, as its card.
 */
class LinkIntentsHostRun : FreshInstallRun() {
    @Test
    fun weatherAndLandscapeLinksAreHandled() {
        val activity = start(Intent(Intent.ACTION_VIEW, Uri.parse("http://www.weatherapp.example/weather?location_id=gn:3067696")))
        val fragment = mainScreen(activity)
        assertEquals("gn:3067696", YoModel.locationManager.selectedId)
        assertEquals("gn:3067696", fragment.win.sceneModel.location.getActiveId())

        val landscape = "http://landscape.weatherapp.example/l/634"
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(landscape)))
        waitFor { fragment.childFragmentManager.findFragmentById(R.id.landscape_organizer_container) != null }
        val organizer = checkNotNull(fragment.childFragmentManager.findFragmentById(R.id.landscape_organizer_container))
        assertEquals(landscape, organizer.requireArguments().getString("extra_scroll_to_landscape"))
    }
}
