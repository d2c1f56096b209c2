package yo.activity

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import yo.host.FreshInstallRun
import yo.lib.mp.model.YoModel

/** A weather link naming a place the server does not know: the start refuses it and the main screen shows the home. */
class UnknownPlaceLinkHostRun : FreshInstallRun() {
    @Test
    fun aLinkToAnUnknownPlaceIsRefused() {
        val fragment = mainScreen(start(Intent(Intent.ACTION_VIEW, Uri.parse("http://www.weatherapp.example/weather?location_id=gn:9999999"))))
        assertEquals("#home", YoModel.locationManager.selectedId)
        assertEquals("gn:2640729", fragment.win.sceneModel.location.getActiveId())
    }
}
