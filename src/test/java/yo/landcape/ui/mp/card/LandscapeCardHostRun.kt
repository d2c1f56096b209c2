package yo.landcape.ui.mp.card

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import rs.core.App
import yo.app.R
import yo.core.location.LocationInfos
import yo.host.ui.landscape.MainScreenHostTest
import yo.host.ui.landscape.card.LandscapeCardActivity
import yo.host.ui.landscape.card.LandscapeCardFragment
import yo.landcape.ui.mp.card.view.ServerInfoFragment
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer

/**
 * The landscape card, opened from the main screen's organizer: the home's own landscape (a photo
 * landscape of the server's) is the selected tile of the organizer's Location row, and its
 * properties strip opens the card, which shows the server's counts and sends a like.
 */
class LandscapeCardHostRun : MainScreenHostTest() {
    @Test
    fun theCardOfAnOrganizerTileShowsTheLandscapesInfoAndSendsALike() {
        val fragment = startMainScreen()
        val landscapeId = LandscapeServer.resolvePhotoLandscapeId("634")
        LocationInfos.get(HOME).landscapeId = landscapeId
        fragment.win.openLandscapeOrganizer()
        settle { tileOfRow("Location") != null }
        checkNotNull(tileOfRow("Location")).findViewById<View>(R.id.properties).performClick()
        settle { shadowOf(main).peekNextStartedActivity() != null }
        val card = Robolectric.buildActivity(LandscapeCardActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val likes = { card.findViewById<TextView>(R.id.likes_count_text)?.text?.toString() }
        settle { likes() == App.formatCount(128) }

        card.findViewById<View>(R.id.likes_section).performClick()
        settle { likes() == App.formatCount(129) }
        assertTrue(checkNotNull(LandscapeInfoCollection.getOrNull(landscapeId)).isLiked)

        // The server info's view made again while its fragment stays, bound as the card binds it:
        // a second tap takes the like back and the count follows.
        val children = card.supportFragmentManager.fragments.filterIsInstance<LandscapeCardFragment>().single().childFragmentManager
        val serverInfo = children.findFragmentByTag("ServerInfoFragment") as ServerInfoFragment
        children.beginTransaction().detach(serverInfo).commitNow()
        children.beginTransaction().attach(serverInfo).commitNow()
        val info = checkNotNull(LandscapeInfoCollection.getOrNull(landscapeId))
        val loaded = info.serverInfo
        serverInfo.bindView(card.findViewById<ViewGroup>(R.id.server_info_container).getChildAt(0))
        // its load of the server's info
        settle { info.serverInfo !== loaded }
        card.findViewById<View>(R.id.likes_section).performClick()
        settle { likes() == App.formatCount(128) }
        assertFalse(info.isLiked)
    }

    private fun findText(v: View, text: String): View? = when {
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findText(v.getChildAt(it), text) }
        else -> null
    }

    private fun findList(v: View): RecyclerView? =
        v as? RecyclerView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findList(g.getChildAt(it)) } }

    /** The first tile of the organizer's row under the title. */
    private fun tileOfRow(title: String): View? {
        val categories = main.findViewById<RecyclerView>(R.id.categories_list) ?: return null
        var v = findText(categories, title) ?: return null
        while (v.parent !== categories) v = v.parent as View
        return findList(v)?.getChildAt(0)
    }
}
