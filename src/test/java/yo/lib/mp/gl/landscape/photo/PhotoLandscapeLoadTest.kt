/*
 * Writes small images into a temporary landscape folder and loads them with a PhotoTextureLoadTask
 * built for the manifest's default view. It then reads bytes of the texture's bitmap. setUp makes
 * the main looper the main thread controller and sets the GL texture size limit by reflection,
 * since no GL context runs. load starts the task, then idles the main looper and sleeps in turn
 * until the task finishes or ten seconds pass. The three cases are a photo with a mask, a photo
 * alone, and an empty folder.
 */
package yo.lib.mp.gl.landscape.photo

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import rs.core.App
import rs.core.Platform
import rs.core.thread.HandlerThreadController
import rs.core.thread.ThreadControllers
import rs.lib.mp.pixi.GlCapabilities
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.MpTextureManager
import rs.lib.mp.pixi.StageRenderer
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest

/**
 * A photo landscape's folder as the sky eraser leaves it (photo.jpg, mask.png marking the sky),
 * loaded into the photo texture by the landscape's own photo texture task.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoLandscapeLoadTest {
    @get:Rule
    val folder = TemporaryFolder()

    private class Renderer : StageRenderer("photo") {
        override fun createTextureManager() = MpTextureManager(this)
        override fun initialize() {}
        override fun shouldDraw() = false

        init {
            // The renderer's work goes to the main thread controller, so it runs on the looper the
            // test pumps.
            threadController = App.mainThreadController()
        }
    }

    private lateinit var renderer: Renderer
    private lateinit var dir: File

    @Before
    fun setUp() {
        Platform.attachContext(RuntimeEnvironment.getApplication())
        val main = HandlerThreadController(Handler(Looper.getMainLooper()))
        ThreadControllers.register(main, Looper.getMainLooper().thread)
        ThreadControllers.setMainController(main)
        // No GL here: the texture size limit is given as a device's GL reports it.
        GlCapabilities::class.java.getDeclaredField("maxTextureSizeValue").apply { isAccessible = true }
            .setInt(GlCapabilities, 4096)
        renderer = Renderer()
        dir = folder.newFolder("landscape")
    }

    /** A 16x8 image, its top half [top], its bottom half [bottom]. */
    private fun writeImage(name: String, top: Int, bottom: Int, format: Bitmap.CompressFormat) {
        val b = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888)
        // Rows 0 to 3 get the top colour and rows 4 to 7 the bottom colour.
        for (y in 0 until 8) for (x in 0 until 16) b.setPixel(x, y, if (y < 4) top else bottom)
        // JPEG is lossy even at quality 100, so photo colours come back only close to the
        // originals, which is why green is checked as above 200.
        File(dir, name).outputStream().use { b.compress(format, 100, it) }
    }

    private fun load(): Pair<PhotoTextureLoadTask, MpTexture> {
        val info = LandscapeInfo("file://" + dir.path)
        info.localPath = dir.path
        info.setManifest(LandscapeManifest())
        val texture = MpTexture(renderer.textureManager, 2)
        val builder = PhotoTextureLoadTask.Builder(texture, info.manifest.defaultView)
        // The first test shows the result: the mask's opaque top becomes transparent in the
        // texture, and its transparent bottom stays opaque.
        builder.invertMask = true
        val task = builder.create() as PhotoTextureLoadTask
        task.start()
        val until = System.currentTimeMillis() + 10_000
        // If the deadline passes first, the isFinished assertion below fails instead of the loop
        // hanging.
        while (!task.isFinished && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue(task.isFinished)
        return task to texture
    }

    /**
     * The alpha of pixel (8, y), four bytes a pixel with alpha at offset 3. For y = 7 that is
     * (7*16+8)*4+3 = 483. Only 16-wide bitmaps are read this way.
     */
    private fun alpha(texture: MpTexture, y: Int) = texture.bitmap!!.data!![(y * 16 + 8) * 4 + 3].toInt() and 255

    @Test
    fun theSkyMarkedInTheMaskIsCutOutOfThePhotoAndTheGroundStays() {
        writeImage("photo.jpg", Color.BLUE, Color.GREEN, Bitmap.CompressFormat.JPEG)
        writeImage("mask.png", Color.RED, Color.TRANSPARENT, Bitmap.CompressFormat.PNG)
        val (task, texture) = load()
        assertTrue(task.isSuccess)
        val bitmap = checkNotNull(texture.bitmap)
        assertEquals(16, bitmap.width)
        assertEquals(8, bitmap.height)
        // Row 0 is in the sky half, so it is cut out. Row 7 is ground, so it stays opaque.
        assertEquals(0, alpha(texture, 0))
        assertEquals(255, alpha(texture, 7))
        // Offset 1 of the same pixel is its green byte.
        val green = bitmap.data!![(7 * 16 + 8) * 4 + 1].toInt() and 255
        assertTrue("ground keeps its colour: $green", green > 200)
        // The mask is kept for the view (its shadow).
        assertNotNull(task.photoMasker.maskedBitmap)
    }

    @Test
    fun aPhotoWithoutMaskIsUsedWhole() {
        writeImage("photo.jpg", Color.BLUE, Color.GREEN, Bitmap.CompressFormat.JPEG)
        val (task, texture) = load()
        assertTrue(task.isSuccess)
        assertEquals(255, alpha(texture, 0))
        // With no mask file, no masked bitmap is kept.
        assertNull(task.photoMasker.maskedBitmap)
    }

    @Test
    fun aFolderWithoutPhotoEndsTheLoadWithAnError() {
        // The folder is empty, so the task ends with an error and the texture gets no bitmap.
        val (task, texture) = load()
        assertNotNull(task.error)
        assertNull(texture.bitmap)
    }
}
