package yo.location.ui.mp.properties

import android.app.Activity
import android.app.AlertDialog
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import yo.app.R
import yo.core.location.LocationInfos
import yo.host.ui.landscape.MainScreenHostTest
import yo.lib.mp.model.YoModel
import yo.location.ui.mp.search.LocationItem
import yo.location.ui.mp.search.LocationSearchFragment
import yo.test.idle
import java.io.File

/**
 * The home's properties, opened from the main screen's location search (the home row's menu,
 * Properties): the screen is titled Home and shows its weather rows; a rename from its menu is
 * written to the location and reported back when the screen closes. The user upgraded from an old
 * version (an options file without the install's version): the window's region upgrade keeps the places.
 */
class LocationPropertiesHostRun : MainScreenHostTest() {
    override fun store() = File(app.filesDir, "options.json").writeText("{}")

    @Test
    fun aRenameIsSavedAndReportedWhenTheScreenCloses() {
        val screen = startMainScreen()
        screen.panelController.openLocation(checkNotNull(YoModel.locationManager.selectedId))
        settle { screen.childFragmentManager.findFragmentById(R.id.location_search_fragment)?.view != null }
        val search = screen.childFragmentManager.findFragmentById(R.id.location_search_fragment) as LocationSearchFragment
        settle { search.viewModel.items.value.any { it is LocationItem && it.highlighted } }
        // What the row's popup calls for Properties; the main screen starts the properties screen.
        search.viewModel.onMenuItemSelected(2, search.viewModel.items.value.filterIsInstance<LocationItem>().first { it.highlighted })
        val opened = checkNotNull(shadowOf(main).nextStartedActivity)
        val activity = Robolectric.buildActivity(LocationPropertiesActivity::class.java, opened).setup().get()
        settle { activity.findViewById<TextView>(R.id.location_landscape_title) != null }
        assertEquals("Home", activity.title.toString())
        assertTrue(activity.findViewById<TextView>(R.id.location_weather_title).text.isNotEmpty())

        shadowOf(activity).clickMenuItem(R.id.location_rename)
        settle { ShadowAlertDialog.getLatestAlertDialog() != null }
        idle() // the dialog's show gives its Ok button the handler that submits
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("London", dialog.findViewById<EditText>(R.id.editTextSearch).text.toString())
        dialog.findViewById<EditText>(R.id.editTextSearch).setText("Home town")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle { LocationInfos.get(HOME).name == "Home town" }
        assertEquals("Home", activity.title.toString())

        activity.onBackPressed()
        settle { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val result = checkNotNull(shadowOf(activity).resultIntent)
        assertEquals(HOME, YoModel.locationManager.resolveId(result.getStringExtra("extra_location_id")))
        assertTrue(result.getBooleanExtra("extra_location_renamed", false))
    }
}
