package yo.location.ui.mp.search

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import yo.app.R
import yo.host.ui.landscape.MainScreenHostTest
import yo.lib.mp.model.YoModel
import yo.location.ui.mp.search.view.LocationSearchView

/**
 * The location search, opened from the main screen's location button (MainScreenCommands.openLocation):
 * text typed into its editor lists the stand-in server's matching place, and the place picked there
 * (a tap on its row) is added to the locations and selected.
 */
class LocationSearchHostRun : MainScreenHostTest() {
    @Test
    fun typedTextListsThePlaceAndThePickedPlaceIsAddedAndSelected() {
        val screen = startMainScreen()
        screen.panelController.openLocation(checkNotNull(YoModel.locationManager.selectedId))
        settle { screen.childFragmentManager.findFragmentById(R.id.location_search_fragment)?.view != null }
        val fragment = screen.childFragmentManager.findFragmentById(R.id.location_search_fragment) as LocationSearchFragment
        val searchView = fragment.requireView().findViewById<LocationSearchView>(R.id.location_search_view)
        fragment.requireView().findViewById<EditText>(R.id.location_search_editor).setText("pra")
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.location_search_list)
        settle { suggestions(fragment).isNotEmpty() && (list.adapter?.itemCount ?: 0) > 0 }
        val prague = suggestions(fragment).single()
        assertEquals("gn:3067696", prague.locationId)
        assertEquals(fragment.viewModel.items.value.size, searchView.itemCount)

        // A tap on the place's row picks it; the main screen applies it.
        val row = checkNotNull(list.findViewHolderForAdapterPosition(fragment.viewModel.items.value.indexOf(prague))).itemView
        assertTrue(row.findViewById<View>(R.id.title).width > 0)
        row.performClick()
        settle { YoModel.locationManager.selectedId == "gn:3067696" }
        assertTrue(YoModel.locationManager.containsId("gn:3067696"))
    }

    private fun suggestions(fragment: LocationSearchFragment) =
        fragment.viewModel.items.value.filterIsInstance<LocationItem>().filter { it.isSuggestion }
}
