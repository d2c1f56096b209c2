/*
 * Runs SignWithGoogleTokenTask against a StubServer that the JVM's HTTP proxy settings route
 * requests through, with ServerConfig set and reset as in the other server tests. The run helper
 * starts a task and then idles the paused main looper every 20 ms until the task finishes or 10
 * seconds pass. An accepted access token must yield the commenter's profile and a non-empty
 * commenter token, while an empty one must fail the task.
 */
package yo.landcape.ui.mp.comments.viewmodel.repository

import android.app.Application
import android.os.Looper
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
import stubs.server.StubServer
import yo.core.server.ServerConfig

/**
 * A Google access token becomes a comments sign-in: a commenter token and the commenter's
 * profile, from the local stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@LooperMode(LooperMode.Mode.PAUSED)
class SignInTokenTaskTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        // The Robolectric application is attached before any task runs, so platform code reached
        // by the task has a context.
        Platform.attachContext(RuntimeEnvironment.getApplication())
        server = StubServer.start(0)
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server.port().toString())
        ServerConfig.baseUrl = "http://"
        ServerConfig.overrideDomain = "weatherapp.example"
    }

    @After
    fun tearDown() {
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
        ServerConfig.overrideDomain = null
        server.stop()
    }

    @Test
    fun googleTokenSignsTheCommenterIn() {
        val task = SignWithGoogleTokenTask("stub-visitor-access")
        run(task)
        assertTrue(task.isSuccess)
        assertEquals("Stub Visitor", task.commenter.name)
        assertTrue(task.commenterToken.isNotEmpty())
    }

    @Test
    fun rejectedAccessTokenFailsTheSignIn() {
        // The empty access token is the rejected case: the task finishes but reports no success.
        val task = SignWithGoogleTokenTask("")
        run(task)
        assertFalse(task.isSuccess)
    }

    private fun run(task: Task2) {
        task.start()
        val deadline = System.currentTimeMillis() + 10_000
        while (!task.isFinished && System.currentTimeMillis() < deadline) {
            // In PAUSED looper mode, work posted to the main looper runs only when idled, so
            // without this a task that finishes through the main thread would never report
            // finished.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // A timeout fails here with a message instead of hanging the test run.
        assertTrue("task did not finish", task.isFinished)
    }
}
