/*
 * Writes a small zip to a temp file and loads a skeleton from it through SpineLoadTask on the
 * Robolectric main looper. The load helper starts the task, then alternately idles the main looper
 * and sleeps until the task finishes, giving up after ten seconds. The first test copies the
 * loaded data into a fresh SpineObject, sets tracks and an attachment, and drives the renderer's
 * ticker to check that updates arrive only while the object is playing and on a stage. The second
 * test checks that a zip without door.skel yields no object.
 */
package rs.lib.mp.spine

import android.os.Looper
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.core.Platform
import rs.lib.mp.pixi.MpTextureManager
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.pixi.StageRenderer

/** A skeleton loaded from a zip made here; no native library runs under Robolectric. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SpineLoadTest {

    /**
     * A renderer that never draws: initialize is empty and shouldDraw is false, so only its ticker
     * and texture manager take part.
     */
    private class Renderer : StageRenderer("spine") {
        override fun createTextureManager() = MpTextureManager(this)
        override fun initialize() {}
        override fun shouldDraw() = false
    }

    private val renderer = Renderer()

    /**
     * Platform needs the application context before any load runs.
     */
    @Before
    fun attach() = Platform.attachContext(RuntimeEnvironment.getApplication())

    /**
     * Writes each name/text pair as a zip entry and returns the file's absolute path. Entry names
     * keep their folder prefix, as in door/door.skel.
     */
    private fun zip(vararg entries: Pair<String, String>): String {
        val file = File.createTempFile("spine", ".zip")
        ZipOutputStream(file.outputStream()).use { out ->
            for ((name, text) in entries) {
                out.putNextEntry(ZipEntry(name))
                out.write(text.toByteArray())
            }
        }
        return file.absolutePath
    }

    private fun load(zip: String): SpineLoadTask {
        // The task gets the folder name door and the file door.skel, which matches the door/
        // entries written by zip.
        val task = SpineLoadTask(renderer, RsSpineManager(renderer), zip, "door", arrayOf("door.skel"))
        task.start()
        val deadline = System.currentTimeMillis() + 10_000
        // Idling lets callbacks posted by the task run. The loop ends on finish or after 10 000
        // ms, and the assert that follows fails the test on a timeout.
        while (!task.isFinished && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue(task.isFinished)
        return task
    }

    @Test
    fun aLoadedSkeletonKeepsItsTracksAndAdvancesWithTheTicksWhilePlayingOnStage() {
        val task = load(zip("door/door.atlas" to "\ndoor\nsize: 4,4\n", "door/door.skel" to "skel"))
        val loaded = checkNotNull(task.spineObject)
        val obj = SpineObject(renderer, RsSpineManager(renderer))
        // copyFrom leaves the copy loaded and the source unloaded, and the copy's handle reads -1.
        obj.copyFrom(loaded)
        assertTrue(obj.isLoaded)
        assertEquals(false, loaded.isLoaded)
        assertEquals(-1, obj.skeletonHandle)

        obj.setAnimation(0, "open", false)
        obj.setAnimation(1, "blink", true, true)
        obj.setAttachment("lock", "key")
        assertEquals("open", obj.animation)
        assertEquals("blink", obj.getTrackAnimation(1))
        assertEquals("key", obj.getAttachment("lock"))

        var updates = 0
        obj.onPostUpdate.add { updates++ }
        val stage = object : PixiStage(renderer) {}
        stage.addChild(obj)
        val ticker = renderer.ticker
        ticker.setPlaying(true)
        ticker.setPosition(17)
        // The ticker is playing but the object is not, so the tick fires no post-update.
        assertEquals(0, updates)
        obj.isPlaying = true
        ticker.setPosition(17)
        ticker.setPosition(17)
        // Once the object is playing, each setPosition gives one update: two ticks, two updates.
        assertEquals(2, updates)
        // Once off the stage, ticks no longer reach the object.
        stage.removeChild(obj)
        ticker.setPosition(17)
        assertEquals(2, updates)
    }

    @Test
    fun aZipWithoutTheSkeletonFileGivesNoObject() {
        val task = load(zip("door/door.atlas" to "door\n"))
        assertNull(task.spineObject)
    }
}
