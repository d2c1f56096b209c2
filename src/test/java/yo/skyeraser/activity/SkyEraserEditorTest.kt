package yo.skyeraser.activity

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.view.View
import androidx.core.os.bundleOf
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import rs.core.Platform
import rs.lib.DeviceProfile
import rs.lib.RsSystemContext
import yo.app.R
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.storage.YoStorage
import yo.skyeraser.core.DrawingView
import yo.skyeraser.core.save.FileStorageSaver
import yo.skyeraser.mp.SkyEraserLauncher
import yo.skyeraser.mp.core.PhotoData
import yo.skyeraser.mp.core.PhotoLandscapeHelper
import yo.skyeraser.mp.viewmodel.EditorScreen
import yo.test.idle
import yo.test.waitFor

/**
 * A landscape opened in the sky eraser's editor (as the main screen opens it): a tap selects the
 * sky, a red stroke over it erases it, and Done writes the sky mask into the landscape file and
 * hands the landscape back as updated.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
class SkyEraserEditorTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private var landscapeId = ""

    @Before
    fun setUp() {
        Platform.attachContext(app)
        RsSystemContext.initialize(app)
        YoStorage.landscapeStorageAccess = LandscapeStorage() // as the app's start sets it
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    @After
    fun tearDown() {
        LandscapeInfoCollection.getOrNull(landscapeId)?.let { LandscapeInfoCollection.remove(landscapeId) }
    }

    @Test
    fun skyErasedInTheEditorIsSavedToTheLandscape() {
        // a 40x20 landscape photo: rows 0-9 sky (blue), rows 10-19 ground (green); no sky erased yet
        val photo = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888)
        for (y in 0 until 20) for (x in 0 until 40) photo.setPixel(x, y, if (y < 10) Color.BLUE else Color.GREEN)
        val jpeg = ByteArrayOutputStream().also { photo.compress(Bitmap.CompressFormat.JPEG, 100, it) }.toByteArray()
        val picked = File(app.cacheDir, "lake.jpg").apply { writeBytes(jpeg) }
        val info = LandscapeInfo("#temp")
        info.setManifest(LandscapeManifest().apply { type = "picture"; name = "Lake" })
        val source = PhotoData(info, 0, Uri.fromFile(picked))
        source.bytes = jpeg
        source.photo = photo
        source.mask = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888)
        val path = checkNotNull(FileStorageSaver(6, source, "lake").save())
        val uri = Uri.parse("file://$path")
        landscapeId = uri.toString()
        // the app knows its landscapes: the one opened stands in the collection with its file
        LandscapeInfoCollection.put(LandscapeInfo(uri.toString()).also {
            it.setManifest(info.manifest)
            it.localPath = path
        })

        val intent = SkyEraserLauncher.createIntent(app, uri, bundleOf("EXTRA_SCREEN" to EditorScreen.SKY_EDITOR.id))
        val activity = Robolectric.buildActivity(SkyEraserActivity::class.java, intent).setup().get()
        DeviceProfile.init(activity) // the app's start does it; the magnifying glass takes its size
        waitFor { activity.findViewById<DrawingView>(R.id.drawing)?.isPhotoLoaded == true }
        val view = activity.findViewById<DrawingView>(R.id.drawing)

        // a tap on the sky selects it, then the red marker goes over the selected sky
        eraseSky(view) { waitFor(it) }
        idle()

        activity.findViewById<View>(R.id.button).performClick()
        waitFor { activity.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val result = checkNotNull(shadowOf(activity).resultIntent)
        assertTrue(SkyEraserLauncher.parseResult(result).saved)
        val mask = PhotoLandscapeHelper.openLandscapeStream(checkNotNull(result.data), "mask.png").openStream().use { BitmapFactory.decodeStream(it) }
        assertNotEquals("sky erased", 0, Color.alpha(mask.getPixel(mask.width / 2, mask.height / 4)))
        assertEquals("ground kept", 0, Color.alpha(mask.getPixel(mask.width / 2, mask.height * 3 / 4)))
    }

    @Test
    fun backingOutOfThePhotoPickerClosesTheEraser() {
        val intent = Intent(app, SkyEraserActivity::class.java).setAction("action_open_any")
        val activity = Robolectric.buildActivity(SkyEraserActivity::class.java, intent).setup().get()
        waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val picker = shadowOf(activity).nextStartedActivityForResult
        // the picker left by back: cancelled, no data
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null)
        assertTrue(activity.isFinishing)
    }
}
