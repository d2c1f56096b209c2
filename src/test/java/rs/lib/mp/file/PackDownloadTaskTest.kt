/*
 * Serves an in-memory zip from a local HttpServer and runs PackDownloadTask against it. The tests
 * check the unpacked folder, that the zip file is gone, and that a second task with the same
 * arguments makes no new request. A truncated zip must fail and leave no folder. The handler
 * counts requests, which is how a reused folder is told apart from a new download.
 */
package rs.lib.mp.file

import android.app.Application
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import rs.core.Platform
import rs.core.task.Task2

/** The water layer's packs (normal maps, wave animation) fetched from this machine and unpacked. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@LooperMode(LooperMode.Mode.PAUSED)
class PackDownloadTaskTest {
    private var server: HttpServer? = null
    /**
     * Incremented on each request; after two runs of the same pack it must still be 1.
     */
    private var requests = 0

    @Before
    fun setUp() = Platform.attachContext(RuntimeEnvironment.getApplication())

    @After
    fun tearDown() {
        server?.stop(0)
    }

    private fun zip(vararg entries: Pair<String, String>): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { z ->
            for ((name, text) in entries) {
                z.putNextEntry(ZipEntry(name))
                z.write(text.toByteArray())
                z.closeEntry()
            }
        }
        return out.toByteArray()
    }

    /** Serves [bytes] as /water/anim_0.zip and returns the base url. */
    private fun serve(bytes: ByteArray): String {
        // Port 0 lets the system choose a free port, read back from s.address to build the url.
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        s.createContext("/water/anim_0.zip") { exchange ->
            requests++
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        s.start()
        server = s
        return "http://127.0.0.1:${s.address.port}/water"
    }

    /**
     * Does not assert that the task finished; each test checks isFinished or isSuccess itself.
     */
    private fun run(task: Task2) {
        task.start()
        val deadline = System.currentTimeMillis() + 10000
        while (!task.isFinished && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun aPackIsDownloadedUnpackedIntoItsFolderOnceAndItsZipDropped() {
        val url = serve(zip("frames.txt" to "12", "normal.png" to "n"))
        // With name "anim" and index 0 under the url ending in /water, the task requests the
        // served path /water/anim_0.zip.
        val task = PackDownloadTask("anim", 0, url, "appdata/water")
        run(task)
        assertTrue(task.isSuccess)
        assertEquals("12", File(task.dir.path, "frames.txt").readText())
        // The zip would sit beside the pack folder, named from name and index; it must be gone
        // after unpacking.
        assertFalse(File(File(task.dir.path).parentFile, "anim_0.zip").exists())

        val again = PackDownloadTask("anim", 0, url, "appdata/water")
        run(again)
        assertTrue(again.isSuccess)
        assertEquals(1, requests)
    }

    @Test
    fun aBrokenPackFailsAndLeavesNoFolderBehind() {
        // Only the first 60 bytes of a zip holding 10000 bytes of text are served, so unpacking
        // fails.
        val url = serve(zip("a.txt" to "ab".repeat(5000)).copyOfRange(0, 60))
        val task = PackDownloadTask("anim", 0, url, "appdata/water")
        run(task)
        assertTrue(task.isFinished)
        assertFalse(task.isSuccess)
        assertFalse(File(task.dir.path).exists())
    }
}
