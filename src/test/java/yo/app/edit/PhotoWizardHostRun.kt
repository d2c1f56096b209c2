package yo.app.edit

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import yo.activity.MainActivity
import yo.activity.MainFragment
import yo.host.ui.landscape.MainScreenHostTest
import rs.lib.mp.gl.ui.ButtonWidget
import yo.app.R
import rs.lib.mp.ui.LayoutBox
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.skyeraser.activity.SkyEraserActivity
import yo.skyeraser.core.DrawingView
import java.io.File

/**
 * A photo that another app opens in this one (a VIEW of an image) goes into the landscape wizard:
 * the photo becomes a new landscape folder, the sky step sends it to the sky-mask server (the local
 * stand-in, which finds the sky in the photo's own pixels), and the mask that comes back is the
 * wizard's and is saved beside the photo; "Erase the sky" opens it with that mask in the sky eraser,
 * whose Done saves it, and Next on the following pages makes it the home's landscape.
 */
class PhotoWizardHostRun : MainScreenHostTest() {
    @Test
    fun anOpenedPhotoGetsTheServersSkyMask() {
        // sky (blue) over ground (green)
        val photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)
        for (y in 0 until 300) for (x in 0 until 400) photo.setPixel(x, y, if (y < 150) Color.rgb(90, 150, 230) else Color.rgb(40, 120, 30))
        val file = File(app.filesDir, "lake.png").apply { outputStream().use { photo.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "image/png").setClass(app, MainActivity::class.java)
        main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        var fragment: MainFragment? = null
        settle { (main.currentFragment as? MainFragment).also { fragment = it }?.isAppReady == true }
        val wizard = fragment!!.win.editLandscapeController

        settle { wizard.maskPng != null && wizard.landscapeId?.let { File(Uri.parse(it).path, "mask.png").length() > 0 } == true }
        assertTrue(wizard.isWizardMode)
        val mask = checkNotNull(wizard.maskPng)
        assertEquals("sky", 255, mask.getPixel(200, 40, 0))
        assertEquals("ground", 0, mask.getPixel(200, 260, 0))
        val saved = BitmapFactory.decodeFile(File(Uri.parse(wizard.landscapeId).path, "mask.png").path)
        assertEquals(400, saved.width)

        // "Erase the sky" on the sky's edge opens the photo in the sky eraser with the server's mask;
        // its Done saves it and the wizard's landscape is reloaded.
        val landscapeId = wizard.requireLandscapeId()
        val win = fragment!!.win
        settle { wizard.page === wizard.skyEdgePage && wizard.skyEdgePage.isGlRunning }
        // its buttons are on the stage at the screen's bottom, its slider's bar as high as the slider
        settle { onGl(win) { win.glView.screen.run { bottomContainer.stage != null && bottomContainer.y + bottomContainer.height == height && (getChildByName("skyEdgeContainer") as rs.lib.mp.gl.ui.UiControl).height > 0 } } }
        onGl(win) { ((wizard.hContainer.children[0] as LayoutBox).children[1] as ButtonWidget).let { it.clickEvent.fire(it) } }
        settle { shadowOf(main).peekNextStartedActivity() != null }
        val started = shadowOf(main).nextStartedActivityForResult
        val eraser = Robolectric.buildActivity(SkyEraserActivity::class.java, started.intent).setup().get()
        val drawing = eraser.findViewById<DrawingView>(R.id.drawing)
        settle { drawing.isPhotoLoaded }
        assertEquals("sky", Color.WHITE, drawing.resultMask.getPixel(200, 40))
        assertEquals("ground", Color.BLACK, drawing.resultMask.getPixel(200, 260))
        eraser.findViewById<View>(R.id.button).performClick()
        settle { eraser.isFinishing }
        shadowOf(main).receiveResult(started.intent, shadowOf(eraser).resultCode, shadowOf(eraser).resultIntent)
        settle { LandscapeInfoCollection.get(landscapeId).isReloadPending }

        // Next on the sky's edge and on the pan: the photo's landscape is the home's.
        for (page in listOf(wizard.skyEdgePage, wizard.panPage)) {
            settle { wizard.page === page && page.isGlRunning }
            onGl(win) { (wizard.hContainer.children.single { it is ButtonWidget } as ButtonWidget).clickEvent.dispatch(null) }
        }
        settle { !wizard.isOpen }
        assertEquals(landscapeId, YoModel.landscapeManager.resolveLandscapeIdForLocationId("#home"))
    }
}
