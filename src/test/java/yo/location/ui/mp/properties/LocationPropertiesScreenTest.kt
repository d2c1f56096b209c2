package yo.location.ui.mp.properties

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowAlertDialog
import rs.core.Platform
import yo.app.R
import yo.core.AppBuild
import yo.core.location.LocationInfo
import yo.core.location.LocationInfos
import yo.core.server.ServerConfig
import yo.lib.mp.model.YoModel
import androidx.fragment.app.FragmentActivity
import rs.lib.android.util.BundleUtils2
import yo.location.ui.mp.search.LocationItem
import yo.location.ui.mp.search.LocationSearchFragment
import yo.viewmodel.PageState
import yo.test.idle
import yo.test.waitFor

/**
 * The location properties screen, opened for the home from the location search's row menu (as the
 * main screen opens it with the search's args), shows its weather rows; a rename from its menu is
 * written to the location and reported back when the screen closes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@LooperMode(LooperMode.Mode.PAUSED)
class LocationPropertiesScreenTest {
    private val locationId = "2643743"

    @Before
    fun setUp() {
        Platform.attachContext(RuntimeEnvironment.getApplication())
        ServerConfig.init("android1", "test-client")
        AppBuild.locationManager = YoModel.locationManager
        LocationInfos.put(checkNotNull(LocationInfo.parse(
            """{"server":{"id":"$locationId","name":"London","latitude":"51.51","longitude":"-0.13","e_time_zone":"0:00"}}""")))
        YoModel.locationManager.homeLocationId = locationId
    }

    @After
    fun tearDown() {
        YoModel.locationManager.homeLocationId = null
        LocationInfos.reset()
    }

    @Test
    fun aRenameIsSavedAndReportedWhenTheScreenCloses() {
        // The search's row menu asks for the home row's properties; the main screen opens the
        // properties screen with the args the search hands it.
        val host = Robolectric.buildActivity(FragmentActivity::class.java)
        host.get().setTheme(R.style.AppBaseTheme)
        val search = LocationSearchFragment.newInstance(false, false)
        host.setup().get().supportFragmentManager.beginTransaction().add(android.R.id.content, search).commitNow()
        val requests = mutableListOf<PageState>()
        search.viewModel.navigateSignal.add { requests.add(it) }
        waitFor { search.viewModel.items.value.any { it is LocationItem && it.highlighted } }
        search.viewModel.onMenuItemSelected(2, search.viewModel.items.value.filterIsInstance<LocationItem>().first { it.highlighted })
        assertEquals(9, requests.single().position)
        val intent = Intent(RuntimeEnvironment.getApplication(), LocationPropertiesActivity::class.java)
            .putExtras(BundleUtils2.toBundle(checkNotNull(requests.single().bundle).toMap()))
        val controller = Robolectric.buildActivity(LocationPropertiesActivity::class.java, intent).setup()
        val activity = controller.get()
        waitFor { activity.findViewById<TextView>(R.id.location_landscape_title) != null }
        // The home's screen is titled Home, whatever its name.
        assertEquals("Home", activity.title.toString())
        assertTrue(activity.findViewById<TextView>(R.id.location_weather_title).text.isNotEmpty())

        shadowOf(activity).clickMenuItem(R.id.location_rename)
        idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("London", dialog.findViewById<EditText>(R.id.editTextSearch).text.toString())
        dialog.findViewById<EditText>(R.id.editTextSearch).setText("Home town")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("Home", activity.title.toString())

        activity.onBackPressed()
        idle()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val result = checkNotNull(shadowOf(activity).resultIntent)
        assertEquals(locationId, YoModel.locationManager.resolveId(result.getStringExtra("extra_location_id")))
        assertTrue(result.getBooleanExtra("extra_location_renamed", false))
        assertEquals("Home town", LocationInfos.get(locationId).name)
    }
}
