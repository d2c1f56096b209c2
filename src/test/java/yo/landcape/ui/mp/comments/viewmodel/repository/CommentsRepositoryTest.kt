package yo.landcape.ui.mp.comments.viewmodel.repository

import android.app.Application
import android.os.Looper
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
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
import rs.core.locale.LocalizedStrings
import rs.core.task.Task2
import stubs.server.StubServer
import yo.core.server.ServerConfig
import yo.landcape.ui.mp.comments.viewmodel.CommentsViewModel
import yo.lib.mp.model.YoModel

/**
 * The comments screen's repository against the local stand-in server: a signed-in visitor sees a
 * landscape's thread and posts into it; a post the server refuses signs the visitor out; a ban
 * the server refuses is reported as an error.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@LooperMode(LooperMode.Mode.PAUSED)
class CommentsRepositoryTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        Platform.attachContext(RuntimeEnvironment.getApplication())
        server = StubServer.start(0)
        // Every <name>.weatherapp.example request goes through the stand-in server as a proxy.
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
    fun signedInVisitorListsThreadAndPostsOnTop() {
        YoModel.settings.putString("commenterToken", "stub-visitor-token")
        val repository = CommentsRepository()
        assertEquals("Stub Visitor", offMainThread { repository.loadCurrentCommenter() }!!.name)

        val task = repository.requestComments("634")
        run(task)
        assertTrue(task.isSuccess)
        val thread = repository.comments.single()
        assertEquals(ROOT_COMMENT, thread.id)
        // The page holds the thread's root; its replies come with the sub-tree request.
        assertTrue(thread.hasChildren())
        offMainThread { repository.requestSubTree("634", thread) }
        assertEquals(listOf(MODERATOR_REPLY), thread.children.map { it.id })

        val posted = offMainThread { repository.postComment("634", "Lovely light") }
        assertNotNull(posted)
        assertEquals(listOf(posted!!.id, ROOT_COMMENT), repository.comments.map { it.id })

        // The server lists the new comment on the landscape's page too.
        val reloaded = CommentsRepository()
        run(reloaded.requestComments("634"))
        assertEquals(listOf(posted.id, ROOT_COMMENT).sorted(), reloaded.comments.map { it.id }.sorted())
    }

    @Test
    fun refusedPostDropsTheSavedToken() {
        YoModel.settings.putString("commenterToken", "stub-unknown-token")
        val repository = CommentsRepository()

        assertNull(offMainThread { repository.postComment("634", "Rain again") })
        assertNull(CommentsRepository.getCommenterToken())
        assertTrue(!repository.hasCommenterToken())
    }

    @Test
    fun firstPageLoadsWithNothingCached() {
        val repository = CommentsRepository()

        val task = repository.requestCommentsWithPaging("634")
        run(task)
        assertEquals(listOf(ROOT_COMMENT), repository.comments.map { it.id })
    }

    @Test
    fun commentTimeIsReadAsUtcOutsideUtc() {
        val deviceZone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+09:00"))
        try {
            val repository = CommentsRepository()
            run(repository.requestComments("634"))
            // The server's creation date of the thread's root, 2024-05-01T18:20:00.000Z.
            assertEquals(1714587600000L, repository.comments.single().timestamp)
        } finally {
            TimeZone.setDefault(deviceZone)
        }
    }

    @Test
    fun refusedBanIsReportedAsError() {
        YoModel.settings.putString("commenterToken", "stub-moderator-token")
        val repository = CommentsRepository()
        run(repository.requestComments("634"))
        offMainThread { repository.requestSubTree("634", repository.comments.single()) }
        val model = CommentsViewModel()
        val notices = mutableListOf<String>()
        model.onMessage = { notices.add(it.message) }
        model.comments.value = repository.comments
        // Index 1 is the moderator's reply; the server refuses to ban a moderator.
        model.banUser(1)
        val deadline = System.currentTimeMillis() + 10_000
        while (notices.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertEquals(listOf(LocalizedStrings.get("Error")), notices)
    }

    private fun run(task: Task2) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!task.isFinished && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue("task finished", task.isFinished)
    }

    /** The repository's network calls run off the main thread, as the comments view model makes them. */
    private fun <T> offMainThread(block: () -> T?): T? {
        var result: T? = null
        val thread = Thread { result = block() }
        thread.start()
        thread.join(10_000)
        return result
    }

    private companion object {
        const val ROOT_COMMENT = "db1dd97f031ec47e51d863af21e2088dac75a7fa3ddedf03adb0da351f54d923"
        const val MODERATOR_REPLY = "1ea01959e3788decc7d12daabe520155e6bebeeace3c582013d989010e340e90"
    }
}
