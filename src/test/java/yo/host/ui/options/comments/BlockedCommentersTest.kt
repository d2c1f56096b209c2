/*
 * Runs BlockedCommentersViewModel against a StubServer, with the visitor's commenter token stored
 * in settings. The test first blocks a commenter through CommentsRepository on a worker thread. It
 * then inits the view model, waits for its state data and checks the name and id of the single
 * row. After unblocking row 0, it waits for a listener change flagged secondary, then expects the
 * row list to be empty and the server's block list, read by CommentoWebClient, to be empty too.
 * Because LooperMode is PAUSED, main-looper work is queued, so results are awaited with waitFor.
 */
package yo.host.ui.options.comments

import android.app.Application
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import rs.core.Platform
import stubs.server.StubServer
import yo.core.server.ServerConfig
import yo.landcape.ui.mp.comments.server.CommentoWebClient
import yo.landcape.ui.mp.comments.viewmodel.repository.CommentsRepository
import yo.lib.mp.model.YoModel
import yo.test.waitFor
import yo.viewmodel.FlaggedValue

/**
 * The blocked-accounts screen's view model against the local stand-in comments server: the
 * commenter the visitor blocked from a comment is listed, and unblocking removes the row and the
 * block on the server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@LooperMode(LooperMode.Mode.PAUSED)
class BlockedCommentersTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        Platform.attachContext(RuntimeEnvironment.getApplication())
        server = StubServer.start(0)
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server.port().toString())
        // Requests use plain http with the override domain, to match the proxy above. tearDown
        // resets the domain to null but leaves baseUrl as set.
        ServerConfig.baseUrl = "http://"
        ServerConfig.overrideDomain = "weatherapp.example"
        // With the token stored, both the repository and the view model act as the visitor.
        YoModel.settings.putString("commenterToken", VISITOR_TOKEN)
    }

    @After
    fun tearDown() {
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
        ServerConfig.overrideDomain = null
        server.stop()
    }

    @Test
    fun theBlockedCommenterIsListedAndUnblocked() {
        // The visitor blocks the author of the moderator's reply, as the comments screen does.
        assertTrue(offMainThread { CommentsRepository().blockCommenter("", MODERATOR_REPLY) } == true)

        val viewModel = BlockedCommentersViewModel()
        val changes = mutableListOf<FlaggedValue>()
        viewModel.listener = { changes.add(it) }
        viewModel.init(null)
        waitFor { viewModel.stateEvent.value.hasData }
        @Suppress("UNCHECKED_CAST")
        val rows = viewModel.stateEvent.value.data as List<CommenterItem>
        assertEquals(listOf("Stub Moderator"), rows.map { it.name })
        assertEquals(MODERATOR_HEX, rows.single().id)

        viewModel.unblockAt(0)
        waitFor { changes.any { it.secondary } }
        assertTrue(rows.isEmpty())
        val onServer = offMainThread { CommentoWebClient().blockedCommenters(VISITOR_TOKEN) }
        assertTrue(checkNotNull(onServer).blockedCommenters.isEmpty())
    }

    /**
     * Runs the block on a new thread and joins for at most 10 seconds. If the block has not
     * finished by then, result is still null, and the caller's assertions fail.
     */
    private fun <T> offMainThread(block: () -> T?): T? {
        var result: T? = null
        val thread = Thread { result = block() }
        thread.start()
        thread.join(10_000)
        return result
    }

    /**
     * MODERATOR_HEX is the id the single blocked-commenters row must carry after MODERATOR_REPLY's
     * author is blocked.
     */
    private companion object {
        const val VISITOR_TOKEN = "stub-visitor-token"
        const val MODERATOR_REPLY = "1ea01959e3788decc7d12daabe520155e6bebeeace3c582013d989010e340e90"
        const val MODERATOR_HEX = "35c726087fdccd9af03e1fbc669dd03cdaa8e8f0ddfeb75bc55033d2344d08e5"
    }
}
