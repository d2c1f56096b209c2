/*
 * Checks the TV navigation list against the location manager's recent locations. The test clears
 * the recents, adds two, and attaches a NavigationFragment to a bare FragmentActivity. It then
 * lays the list out by hand and moves the focused row down with the menu's down button. Finally it
 * clicks a row and checks that the clicked location becomes the selected one.
 */
package yo.tv

import android.app.Application
import android.os.Looper
import android.view.View
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.core.Platform
import yo.app.R
import yo.lib.mp.model.YoModel

/** The TV navigation lists the home and the user's locations; its menu reorders them and a choice selects one. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NavigationFragmentTest {
    @Test
    fun moveDownThenChooseSelectsThatLocation() {
        // The platform context is attached before YoModel is read on the next line.
        Platform.attachContext(RuntimeEnvironment.getApplication())
        val locations = YoModel.locationManager
        // The recents are cleared first so that only the two ids added below are listed after the
        // home entry.
        locations.recentIds.clear()
        locations.addRecent("2643743")
        // The location added last is listed first. Adding 2643743 and then 2988507 gives the order
        // asserted below: home, gn:2988507, gn:2643743.
        locations.addRecent("2988507")
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = NavigationFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        fragment.initialize()
        fragment.setOpen(true)
        fragment.setExpanded(true)
        val list = fragment.listView
        // The list gets an exact 480×800 pass by hand. Without a layout, RecyclerView binds no
        // view holders, and findViewHolderForAdapterPosition below would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
        // Runs the work the fragment posted to the main looper, so the adapter's ids are filled
        // before they are read.
        shadowOf(Looper.getMainLooper()).idle()
        val adapter = list.adapter as NavigationAdapter
        assertEquals(listOf("#home", "gn:2988507", "gn:2643743"), adapter.ids)

        // Focuses position 1 (gn:2988507). The down button acts on the focused row and swaps it
        // with the row below, which gives the order asserted next.
        list.findViewHolderForAdapterPosition(1)!!.itemView.requestFocus()
        fragment.requireView().findViewById<View>(R.id.down_button).performClick()
        assertEquals(listOf("#home", "gn:2643743", "gn:2988507"), adapter.ids)

        // After the reorder, a second layout pass rebinds the holders, so position 2 now shows
        // gn:2988507 and clicking it selects that id.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        assertEquals("gn:2988507", locations.selectedId)
    }
}
