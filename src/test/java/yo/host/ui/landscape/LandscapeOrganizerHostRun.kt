package yo.host.ui.landscape

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import yo.app.R
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeOrganizerViewModel
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.host.LocalDocuments
import yo.host.ShadowQuery
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * The landscape organizer, opened from the main screen's landscape button (the window's openLandscapeOrganizer):
 * the built-in landscapes are listed, a locked one offers unlock to a free user (the billing
 * stand-in has no purchase) and a tap on another makes it the current landscape, which the main
 * screen then loads; so does a tap on a landscape of the server's showcase, and a landscape file picked.
 */
@Config(shadows = [ShadowQuery::class])
class LandscapeOrganizerHostRun : MainScreenHostTest() {
    private val ocean = "com.yowindow.ocean"
    private val village2 = "com.yowindow.village2"

    @Test
    fun theBuiltInsAreListedALockedOneOffersUnlockAndATapMakesOneCurrent() {
        val fragment = startMainScreen()
        // The premium Ocean's trial days are used up.
        LandscapeInfoCollection.get(ocean).trialDaysCounter = 0
        assertTrue(YoModel.licenseManager.isFree)
        // The screen's landscape button (LandscapeButton) and the menu's Landscape make this call.
        fragment.win.openLandscapeOrganizer()
        settle { tile("Village") != null }
        assertTrue("a tile is wide enough for its title", checkNotNull(tile("Village")).width > 80 * main.resources.displayMetrics.density)
        assertFalse(fragment.panelController.isPanelCollapsed())
        val before = YoModel.landscapeManager.selectedLandscapeId

        val organizer = checkNotNull(fragment.childFragmentManager.findFragmentById(R.id.landscape_organizer_container))
        val vm = ViewModelProvider(organizer, ViewModelFactory.getInstance()).get(LandscapeOrganizerViewModel::class.java)
        val natives = checkNotNull(vm.getCategoriesFlow().value).first { it.id == "native" }.items
        val list = checkNotNull(tile("Village")).parent as RecyclerView
        val oceanAt = natives.indexOfFirst { it.landscapeId == ocean }
        list.scrollToPosition(oceanAt)
        settle { list.findViewHolderForAdapterPosition(oceanAt) != null }
        checkNotNull(list.findViewHolderForAdapterPosition(oceanAt)).itemView.performClick()
        settle { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(findText(dialog.window!!.decorView, "Unlock landscape") != null)
        assertEquals(before, YoModel.landscapeManager.selectedLandscapeId)
        dialog.dismiss()

        list.scrollToPosition(natives.indexOfFirst { it.landscapeId == village2 })
        settle { tile("Village") != null }
        checkNotNull(tile("Village")).performClick()
        settle { fragment.panelController.isPanelCollapsed() }
        assertEquals(village2, YoModel.landscapeManager.selectedLandscapeId)
        // The main screen loads it, and the organizer's actions bar went with the organizer.
        settle { shownLandscape(fragment) == village2 }
        assertFalse(main.findViewById<View>(R.id.action_favorite)?.isShown == true)

        // A landscape of the server's showcase (its group "Popular") likewise.
        fragment.win.openLandscapeOrganizer()
        settle { vm.getCategoriesFlow().value?.any { it.id == "13" } == true }
        (main.findViewById<View>(R.id.categories_list) as RecyclerView).scrollToPosition(checkNotNull(vm.getCategoriesFlow().value).indexOfFirst { it.id == "13" })
        settle { tile("Parliament") != null }
        checkNotNull(tile("Parliament")).performClick()
        val parliament = LandscapeServer.resolvePhotoLandscapeId("558")
        settle { shownLandscape(fragment) == parliament }
        assertEquals(parliament, YoModel.landscapeManager.selectedLandscapeId)

        // A landscape file ("Landscape file", then the folder the storage dialog asks for, both in the
        // documents picker's stand-in) is copied to Recent and chosen.
        LocalDocuments.install(File(main.cacheDir, "documents"))
        ZipOutputStream(File(LocalDocuments.root, "lake.yla").outputStream()).use { it.putNextEntry(ZipEntry("landscape.ywlj")); it.write("""{"name":"Lake"}""".toByteArray()) }
        fragment.win.openLandscapeOrganizer()
        settle { main.findViewById<View>(R.id.createButton)?.isShown == true }
        main.findViewById<View>(R.id.createButton).performClick()
        settle { ShadowDialog.getLatestDialog()?.isShowing == true }
        val choice = ShadowDialog.getLatestDialog() as AlertDialog
        choice.listView.performItemClick(null, 2, 2)
        pick("lake.yla")
        settle { ShadowDialog.getLatestDialog().let { it !== choice && it.isShowing } }
        ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.button1).performClick()
        pick("/")
        settle { YoModel.landscapeManager.selectedLandscapeId.endsWith("imported%2Flake.yla") }
    }

    /** The documents picker the app opened answers with path. */
    private fun pick(path: String) {
        settle { shadowOf(main).peekNextStartedActivityForResult() != null }
        val request = shadowOf(main).nextStartedActivityForResult.intent
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, LocalDocuments.pick(request, path))
    }

    private fun shownLandscape(fragment: yo.activity.MainFragment) =
        onGl(fragment.win) { fragment.win.glView.screen.landscapeController.getNest().landscape.info?.id }

    private fun findText(v: View, text: String): View? = when {
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findText(v.getChildAt(it), text) }
        else -> null
    }

    /** A landscape's tile in the organizer's lists, found by its title. */
    private fun tile(title: String): View? {
        var v = findText(main.findViewById<View>(R.id.categories_list) ?: return null, title) ?: return null
        while (v.parent !is RecyclerView) v = v.parent as View
        return v
    }
}
