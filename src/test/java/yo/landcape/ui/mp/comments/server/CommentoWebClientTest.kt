/*
 * Runs CommentoWebClient against a StubServer that the JVM's HTTP proxy settings route every
 * request through. setUp starts the server, points the proxy properties at its port and sets
 * ServerConfig before it builds the client, and tearDown undoes the proxy and domain settings and
 * stops the server. Each test chains calls on one client and carries the server's answers forward:
 * a posted comment's hex is read back through its context and its sub-tree, the moderator's hex
 * from self is blocked and then unblocked, and a post is deleted with a wrong token and then the
 * right one.
 */
package yo.landcape.ui.mp.comments.server

import android.app.Application
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.StubServer
import yo.core.server.ServerConfig

/**
 * The comments client against the local stand-in server: each call reaches its own API method.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CommentoWebClientTest {
    private lateinit var server: StubServer
    private lateinit var client: CommentoWebClient

    @Before
    fun setUp() {
        // Port 0 lets the server take any free port, so the proxy port is read back from
        // server.port() rather than fixed.
        server = StubServer.start(0)
        // Every <name>.weatherapp.example request goes through the stand-in server as a proxy.
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server.port().toString())
        // The http.proxyHost and http.proxyPort properties govern plain http URLs in the JDK, so
        // the base URL keeps requests on that scheme and therefore on the proxy.
        ServerConfig.baseUrl = "http://"
        ServerConfig.overrideDomain = "weatherapp.example"
        client = CommentoWebClient()
    }

    @After
    fun tearDown() {
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
        // System properties and ServerConfig are JVM-wide, so they are reset here to keep later
        // test classes in the same run from inheriting this proxy.
        ServerConfig.overrideDomain = null
        server.stop()
    }

    @Test
    fun postedReplyIsListedUnderItsThread() {
        val reply = client.postComment(VISITOR, "/l/634", "Lovely light", ROOT_COMMENT)
        assertNotNull(reply)
        assertTrue(reply!!.success)

        // The new reply's context names the comment it was posted under as its root parent.
        val context = client.requestContext(reply.commentHex)
        assertEquals(ROOT_COMMENT, context!!.rootParentHex)

        val page = client.subTreeCommentList(VISITOR, "/l/634", ROOT_COMMENT)
        // The order is asserted: the root, the moderator's reply that the server already holds,
        // then the new reply last.
        assertEquals(listOf(ROOT_COMMENT, MODERATOR_REPLY, reply.commentHex), page!!.comments.map { it.commentHex })
        // getValue throws if the last comment's author is missing from the commenters map, so this
        // also checks the map is keyed by commenterHex.
        assertEquals("Stub Visitor", page.commenters.getValue(page.comments.last().commenterHex).name)
    }

    @Test
    fun blockedCommenterIsListedAndCanBeUnblocked() {
        val moderatorHex = client.self(MODERATOR)!!.commenter!!.commenterHex

        // The visitor blocks the moderator, citing the moderator's reply.
        assertTrue(client.blockCommenter(VISITOR, moderatorHex, MODERATOR_REPLY)!!.success)
        assertEquals(listOf("Stub Moderator"), client.blockedCommenters(VISITOR)!!.blockedCommenters.map { it.name })
        // The blocked commenter's replies no longer show in the visitor's thread.
        assertEquals(listOf(ROOT_COMMENT), client.subTreeCommentList(VISITOR, "/l/634", ROOT_COMMENT)!!.comments.map { it.commentHex })

        assertTrue(client.unblockCommenter(VISITOR, moderatorHex)!!.success)
        assertTrue(client.blockedCommenters(VISITOR)!!.blockedCommenters.isEmpty())
    }

    @Test
    fun onlyTheAuthorDeletesAComment() {
        val hex = client.postComment(VISITOR, "/l/558", "Rain again", "root")!!.commentHex
        // A token the server doesn't know gets a response with success false rather than null, so
        // the !! holds.
        assertFalse(client.deleteComment("stub-unknown-token", hex)!!.success)
        assertTrue(client.deleteComment(VISITOR, hex)!!.success)
        // After deletion the context may be null or carry an empty root parent, and orEmpty folds
        // both cases to "".
        assertEquals("", client.requestContext(hex)?.rootParentHex.orEmpty())
    }

    private companion object {
        const val VISITOR = "stub-visitor-token"
        const val MODERATOR = "stub-moderator-token"
        const val ROOT_COMMENT = "db1dd97f031ec47e51d863af21e2088dac75a7fa3ddedf03adb0da351f54d923"
        const val MODERATOR_REPLY = "1ea01959e3788decc7d12daabe520155e6bebeeace3c582013d989010e340e90"
    }
}
