/*
 * Drives the organizer-to-landscape flow on the host test's main screen, where the main activity
 * and the eraser activity talk only through the intent the organizer starts and the result handed
 * back. The organizer's view model is fetched with the shared factory, so it is the same instance
 * the organizer fragment uses. Each settle call is handed the condition the next step depends on.
 * The eraser is built by hand from the captured intent, and its result intent is fed back to main
 * with receiveResult.
 */
package yo.skyeraser.activity

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import rs.lib.DeviceProfile
import yo.app.R
import yo.host.ui.landscape.MainScreenHostTest
import yo.host.ui.landscape.ViewModelFactory
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeOrganizerViewModel
import yo.lib.mp.model.YoModel
import yo.skyeraser.core.DrawingView
import yo.skyeraser.mp.core.PhotoLandscapeHelper
import yo.skyeraser.ui.fragment.PropertiesFragment
import yo.skyeraser.ui.fragment.RotateFragment
import rs.core.locale.LocalizedStrings
import java.io.File

/**
 * A photo taken from the main screen's organizer becomes a landscape through the sky eraser: the
 * wizard opens on its first screen (rotate), the sky is selected and erased in the editor, the
 * properties' Done saves it with its sky mask, and the organizer makes it the location's landscape
 * and lists it under Author.
 */
class SkyEraserHostRun : MainScreenHostTest() {
    @Test
    fun photoFromTheOrganizerBecomesTheLocationsLandscape() {
        // The organizer is opened only after the main screen has started, and its fragment must
        // have a view before its view model is read.
        val fragment = startMainScreen()
        fragment.win.openLandscapeOrganizer()
        settle { fragment.childFragmentManager.findFragmentById(R.id.landscape_organizer_container)?.view != null }
        val organizer = checkNotNull(fragment.childFragmentManager.findFragmentById(R.id.landscape_organizer_container))
        val vm = ViewModelProvider(organizer, ViewModelFactory.getInstance()).get(LandscapeOrganizerViewModel::class.java)
        // The categories must be loaded before the photo arrives, because the final check looks
        // for the new landscape inside the Author category.
        settle { vm.getCategoriesFlow().value != null }
        // the camera's photo: sky (blue) over ground (green)
        val photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)
        // Rows 0-149 of the 300 are sky and rows 150-299 are ground, so the horizon sits at half
        // height.
        for (y in 0 until 300) for (x in 0 until 400) photo.setPixel(x, y, if (y < 150) Color.BLUE else Color.GREEN)
        val file = File(app.cacheDir, "lake.jpg").apply { outputStream().use { photo.compress(Bitmap.CompressFormat.JPEG, 90, it) } }
        vm.onPhotoTaken(Uri.fromFile(file).toString())
        // Peeking leaves the started activity queued; the next line takes it, keeping its intent
        // for building the eraser and for returning the result.
        settle { shadowOf(main).peekNextStartedActivity() != null }
        val started = shadowOf(main).nextStartedActivityForResult

        val eraser = Robolectric.buildActivity(SkyEraserActivity::class.java, started.intent).setup().get()
        DeviceProfile.init(eraser)
        // The wizard's button is pressed only once the rotate screen reports it is not busy.
        settle { (eraser.currentWizardFragment as? RotateFragment)?.isBusy == false }
        eraser.findViewById<View>(R.id.button).performClick()
        settle { eraser.findViewById<DrawingView>(R.id.drawing)?.isPhotoLoaded == true }
        // The shared helper gets settle as its await, so the tap's selection mask is ready before
        // the pen stroke starts.
        eraseSky(eraser.findViewById(R.id.drawing)) { settle(it) }
        eraser.findViewById<View>(R.id.button).performClick()
        settle { eraser.findViewById<TextView>(R.id.landscape_name) != null }
        // The name is typed only after the properties screen's name field exists.
        eraser.findViewById<TextView>(R.id.landscape_name).text = "Lake"
        // the properties page's own Done at its bottom
        val done = (eraser.currentWizardFragment as PropertiesFragment).requireView().findViewById<TextView>(R.id.button)
        // Several wizard screens use the same button id, so checking the label confirms the click
        // goes to the properties page's Done.
        assertEquals(LocalizedStrings.getDoneLabel(), done.text)
        done.performClick()
        settle { eraser.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(eraser).resultCode)
        // The eraser's result reaches the organizer only through this call, under the same intent
        // main started it with.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(eraser).resultIntent)
        val landscapeId = checkNotNull(shadowOf(eraser).resultIntent.data).toString()
        // The landscape id is the string form of the result's data uri, and the organizer is
        // expected to select exactly that id.
        settle { YoModel.landscapeManager.selectedLandscapeId == landscapeId }
        // the Author group lists it
        settle { vm.getCategoriesFlow().value?.firstOrNull { it.id == "author" }?.items?.any { it.landscapeId == landscapeId } == true }
        // The mask is read from the saved landscape itself. It is probed at fractions of its size,
        // so its resolution does not matter: a quarter down is sky and three quarters down is
        // ground, like rows 75 and 225 of the 300-row photo.
        val mask = PhotoLandscapeHelper.openLandscapeStream(Uri.parse(landscapeId), "mask.png").openStream().use { BitmapFactory.decodeStream(it) }
        assertNotEquals("sky erased", 0, Color.alpha(mask.getPixel(mask.width / 2, mask.height / 4)))
        assertEquals("ground kept", 0, Color.alpha(mask.getPixel(mask.width / 2, mask.height * 3 / 4)))
    }
}
