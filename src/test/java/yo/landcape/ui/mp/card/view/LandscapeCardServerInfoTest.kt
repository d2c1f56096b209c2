package yo.landcape.ui.mp.card.view

import android.app.Application
import android.os.Looper
import android.view.LayoutInflater
import android.widget.CompoundButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import rs.core.App
import rs.core.Platform
import stubs.server.StubServer
import yo.app.R
import yo.core.server.ServerConfig
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeItem
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import java.time.Duration

/**
 * The landscape card's server section, as the card adds and binds it: it shows the landscape's
 * downloads and likes from the landscape server, and a tap on the likes section sends a like.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@LooperMode(LooperMode.Mode.PAUSED)
class LandscapeCardServerInfoTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        Platform.attachContext(RuntimeEnvironment.getApplication())
        server = StubServer.start(0)
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server.port().toString())
        ServerConfig.init("android1", "test-client")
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
    fun theCardShowsTheServerInfoAndSendsALike() {
        val landscapeId = LandscapeServer.resolvePhotoLandscapeId("634")
        val item = LandscapeItem("recent", landscapeId)

        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val card = Fragment()
        activity.supportFragmentManager.beginTransaction().add(card, "card").commitNow()
        val fragment = ServerInfoFragment.create(item)
        card.childFragmentManager.beginTransaction().add(fragment, "ServerInfoFragment").commitNow()
        val view = LayoutInflater.from(activity).inflate(R.layout.server_info_view, null)
        fragment.bindView(view)

        val downloads = view.findViewById<TextView>(R.id.downloads_count_text)
        val likes = view.findViewById<TextView>(R.id.likes_count_text)
        waitFor { likes.text.toString() == App.formatCount(128) }
        assertEquals(App.formatCount(5400), downloads.text.toString())
        val info = checkNotNull(LandscapeInfoCollection.getOrNull(landscapeId))
        assertTrue(!info.isLiked)

        view.findViewById<android.view.View>(R.id.likes_section).performClick()
        waitFor { likes.text.toString() == App.formatCount(129) }
        assertTrue(info.isLiked)
        assertTrue(view.findViewById<CompoundButton>(R.id.like_toggle).isChecked)
    }

    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        assertTrue("did not finish", done())
    }
}
