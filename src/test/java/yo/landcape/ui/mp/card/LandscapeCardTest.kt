package yo.landcape.ui.mp.card

import android.app.Application
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.core.Platform
import rs.core.util.ParamsBundle
import stubs.server.StubServer
import yo.core.server.ServerConfig
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeItem
import yo.lib.mp.model.landscape.LandscapeServer

/**
 * The landscape card's server part against the local stand-in server: the landscape's info is
 * loaded and a like reaches the server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LandscapeCardTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        Platform.attachContext(RuntimeEnvironment.getApplication())
        server = StubServer.start(0)
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server.port().toString())
        ServerConfig.baseUrl = "http://"
        ServerConfig.overrideDomain = "weatherapp.example"
        ServerConfig.clientId = "card-test-client"
    }

    @After
    fun tearDown() {
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
        ServerConfig.overrideDomain = null
        server.stop()
    }

    @Test
    fun cardLoadsInfoAndSendsLike() {
        val vm = ServerInfoViewModel()
        var loaded = false
        vm.setStateCallback { if (it.isIdle) loaded = true }
        val item = LandscapeItem("13", LandscapeServer.resolvePhotoLandscapeId("634"))
        vm.setArguments(ParamsBundle().apply { putString("item", item.toJson()) })
        waitFor { loaded }
        val info = checkNotNull(vm.landscapeItem.info)
        assertEquals(128, checkNotNull(info.serverInfo).likesCount)
        assertTrue(vm.canLike())

        var voted = false
        vm.setActionCallback { if (it.isIdle) voted = true }
        vm.sendLikeVote(true)
        waitFor { voted }
        assertTrue(info.isLiked)
        assertEquals(129, checkNotNull(info.serverInfo).likesCount)
    }

    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue("timed out", done())
    }
}
