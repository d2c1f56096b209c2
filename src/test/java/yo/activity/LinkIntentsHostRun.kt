package yo.activity

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import rs.core.App
import yo.app.R
import yo.host.FreshInstallRun
import yo.host.ui.landscape.card.LandscapeCardActivity
import yo.lib.mp.model.YoModel

/**
 * Links that open the app. A weather link starts it: the start selects the place the link
 * names (Prague, which the stand-in server knows) and the main screen shows it. A landscape link then
 * reaches the running screen: the landscape organizer opens at that landscape, and its card shows
 * its name, the server's likes and comments; a comment sent asks for a sign-in that an activity answers.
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
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val card = Robolectric.buildActivity(LandscapeCardActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        waitFor { card.findViewById<TextView>(R.id.likes_count_text)?.text?.toString() == App.formatCount(128) }
        waitFor { findText(card.window.decorView, "What a calm evening over the harbour.") }
        assertTrue("the card's title is the landscape's name", findText(card.window.decorView, "Harbour at dusk"))
        // The organizer is at the link's landscape, listed once the server's showcase came.
        waitFor { findText(organizer.requireView(), "Harbour at dusk") }

        // A comment needs a sign-in: its account screen is one an activity answers.
        card.findViewById<EditText>(R.id.edit_text).setText("Lovely")
        card.findViewById<View>(R.id.send_button).performClick()
        waitFor { shadowOf(card).peekNextStartedActivity() != null }
        assertNotNull(card.packageManager.resolveActivity(shadowOf(card).nextStartedActivity, 0))
    }

    private fun findText(v: View, text: String): Boolean =
        v is TextView && v.text.toString() == text || v is ViewGroup && (0 until v.childCount).any { findText(v.getChildAt(it), text) }
}
