/*
 * Runs FileDownloadClientTask against an HttpServer bound to the loopback address, with the main
 * looper paused. The three cases are a fresh download, a file already in the target directory, and
 * a path the server has no handler for. Each test starts the task and then pumps the looper in
 * waitFor until the task finishes. Temporary directories and the server are created per test and
 * removed in tearDown.
 */
package rs.core.file

import android.app.Application
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@LooperMode(LooperMode.Mode.PAUSED)
class FileDownloadTest {
    private lateinit var dir: File
    private lateinit var served: File
    private var server: HttpServer? = null

    @Before
    fun setUp() {
        // The platform layer gets the Robolectric application as its context before any task runs.
        Platform.attachContext(RuntimeEnvironment.getApplication())
        dir = Files.createTempDirectory("download").toFile()
        // The served file lives in its own temporary directory, so the download directory starts
        // empty.
        served = File(Files.createTempDirectory("served").toFile(), "data.txt").apply { writeText("landscape bytes") }
    }

    @After
    fun tearDown() {
        // A server exists only in tests that called serve; stop(0) closes it without waiting.
        server?.stop(0)
        dir.deleteRecursively()
        served.parentFile?.deleteRecursively()
    }

    /** Serves the file on this machine and returns its url. */
    private fun serve(): String {
        // Port 0 lets the system pick a free port, which is read back from s.address.port for the
        // url.
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        s.createContext("/files/data.txt") { exchange ->
            val bytes = served.readBytes()
            // The declared length equals the byte count, so the response body holds exactly the
            // file's bytes.
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        s.start()
        server = s
        return "http://127.0.0.1:${s.address.port}/files/data.txt"
    }

    private fun waitFor(task: FileDownloadClientTask) {
        // In paused looper mode, main-thread posts run only when idle() is called. The loop
        // therefore idles the looper and sleeps 10 ms until the task finishes or 10 s pass; on
        // timeout it simply returns and the asserts fail.
        val deadline = System.currentTimeMillis() + 10000
        while (!task.isFinished && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun downloadsTheUrlIntoTheDirectoryAndGivesItsLocalFileUrl() {
        val url = serve()
        val task = FileDownloadClientTask(url, DirectoryPath(dir.path))
        task.start()
        waitFor(task)

        assertTrue(task.isSuccess)
        assertTrue(task.wasDownloaded)
        val result = checkNotNull(task.resultFile)
        assertEquals("landscape bytes", File(result.fullPath()).readText())
        assertEquals("file://" + File(dir, "data.txt").absolutePath, task.localUrl)
        // No "data.txt.download" file may remain after a successful download.
        assertFalse(File(dir, "data.txt.download").exists())
    }

    @Test
    fun fileAlreadyInTheDirectoryIsUsedWithoutDownloading() {
        File(dir, "data.txt").writeText("cached")
        // No server started by this test listens on that port, so success can only come from the
        // file written above.
        val task = FileDownloadClientTask("http://127.0.0.1:9/files/data.txt", DirectoryPath(dir.path))
        task.start()
        waitFor(task)

        assertTrue(task.isSuccess)
        // wasDownloaded false marks that the existing file was used.
        assertFalse(task.wasDownloaded)
        assertEquals("cached", File(checkNotNull(task.resultFile).fullPath()).readText())
    }

    @Test
    fun failedDownloadEndsWithALoadError() {
        // The server has no handler for this path.
        val url = serve().replace("data.txt", "missing.txt")
        val task = FileDownloadClientTask(url, DirectoryPath(dir.path))
        task.start()
        waitFor(task)

        assertTrue(task.isFinished)
        assertFalse(task.isSuccess)
        assertNotNull(task.error)
        // A failed download leaves no file under the requested name.
        assertFalse(File(dir, "missing.txt").exists())
    }
}
