package yo.weather.ui.mp.map

import android.widget.TextView
import org.junit.Assert.assertTrue
import org.junit.Test
import android.app.Activity
import android.content.Intent
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.host.LoadedHostTest
import yo.host.map.PlayServicesMaps
import yo.host.map.ShadowMapsModule
import yo.host.map.ShadowPlayServicesAvailability
import yo.weather.ui.mp.CurrentWeatherSettingsActivity

/**
 * The stations map, opened from the "Map" link of the current-weather settings (opened as the main
 * screen opens them), shows the stations the server knows near the location as markers on the map
 * (the app's Google map, on the stand-in Play services).
 */
@Config(shadows = [ShadowPlayServicesAvailability::class, ShadowMapsModule::class])
class StationsMapHostRun : LoadedHostTest() {
    @Test
    fun theMapShowsTheStationsNearTheLocation() {
        val settings = Robolectric.buildActivity(CurrentWeatherSettingsActivity::class.java,
            Intent(app, CurrentWeatherSettingsActivity::class.java)).setup().get()
        waitFor { findText(settings.window.decorView, "Map") != null }
        checkNotNull(findText(settings.window.decorView, "Map")).performClick()
        started(settings, StationsMapActivity::class.java)

        // London's metar stations (the location's own marker is there too).
        waitFor { PlayServicesMaps.shownMarkers().size >= 3 }
        val markers = PlayServicesMaps.shownMarkers()
        assertTrue(markers.toString(), LatLng(51.52, -0.11) in markers)
        assertTrue(markers.toString(), LatLng(51.505, 0.055) in markers)
    }

    /** The activity that [from] started last, created and resumed as the system would. */
    private fun <T : Activity> started(from: Activity, cls: Class<T>): T {
        val intent = checkNotNull(shadowOf(from).nextStartedActivity)
        assertEquals(cls.name, intent.component?.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    private fun findText(v: android.view.View, text: String): TextView? = when {
        v is TextView && v.text.toString() == text -> v
        v is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findText(v.getChildAt(it), text) }
        else -> null
    }
}
