package yo.landcape.ui.mp.card

import android.app.Application
import android.content.Intent
import android.view.View
import android.widget.TextView
import android.os.Looper
import com.squareup.picasso.Picasso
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
import rs.core.Action
import rs.core.App
import rs.core.Platform
import rs.core.Scheduler
import rs.lib.RsSystemContext
import stubs.server.StubServer
import yo.app.R
import yo.core.AppBuild
import yo.core.location.LocationInfo
import yo.core.location.LocationInfos
import yo.core.server.ServerConfig
import yo.host.HostApp
import yo.host.ui.landscape.card.LandscapeCardActivity
import yo.lib.AppServices
import yo.lib.SignInProvider
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeItem
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import java.time.Duration

/**
 * The landscape card screen against the local stand-in server: opened with its item and location,
 * it shows the landscape's server info, and a like reaches the server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LandscapeCardTest {
    private lateinit var server: StubServer
    private lateinit var readiness: Scheduler
    private val landscapeId by lazy { LandscapeServer.resolvePhotoLandscapeId("634") }

    @Before
    fun setUp() {
        Platform.attachContext(RuntimeEnvironment.getApplication())
        server = StubServer.start(0)
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server.port().toString())
        ServerConfig.baseUrl = "http://"
        // A loaded model's remote config switches the servers to https; the stub server speaks http.
        ServerConfig.protocolPrefix = "http://"
        ServerConfig.overrideDomain = "weatherapp.example"
        ServerConfig.clientId = "card-test-client"
        // The landscape's info is shared: a like left on it by an earlier test turns the tap into
        // a dislike.
        LandscapeInfoCollection.remove(landscapeId)
        AppBuild.locationManager = YoModel.locationManager
        LocationInfos.put(checkNotNull(LocationInfo.parse(
            """{"server":{"id":"2643743","name":"London","latitude":"51.51","longitude":"-0.13","e_time_zone":"0:00"}}""")))
        RsSystemContext.initialize(RuntimeEnvironment.getApplication())
        // As the host's init does (once per process).
        runCatching { Picasso.setSingletonInstance(Picasso.Builder(RuntimeEnvironment.getApplication()).build()) }
        // The comments' sign-in, as the host's init sets it.
        AppServices.signInClientAccess = object : SignInProvider() {
            override fun createSignIn(activity: android.app.Activity) = HostApp.hostServices.createCommentsService(activity)
        }
        readiness = HostApp.readinessProvider
        // The card as the app opens it once the host is ready (the host load is the start's).
        HostApp.readinessProvider = object : Scheduler() {
            override fun isActive(): Boolean = true
            override fun post(action: Action) = action.run()
        }
    }

    @After
    fun tearDown() {
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
        ServerConfig.overrideDomain = null
        server.stop()
        HostApp.readinessProvider = readiness
        LocationInfos.reset()
    }

    @Test
    fun theCardScreenShowsTheLandscapesInfoAndSendsALike() {
        val item = LandscapeItem("recent", landscapeId)
        val intent = Intent(RuntimeEnvironment.getApplication(), LandscapeCardActivity::class.java)
            .putExtra("item", item.toJson())
            .putExtra("locationId", "gn:2643743")
        val activity = Robolectric.buildActivity(LandscapeCardActivity::class.java, intent).setup().get()
        val likes = { activity.findViewById<TextView>(R.id.likes_count_text)?.text?.toString() }
        waitFor { likes() == App.formatCount(128) }
        assertEquals(App.formatCount(5400), activity.findViewById<TextView>(R.id.downloads_count_text).text.toString())

        activity.findViewById<View>(R.id.likes_section).performClick()
        waitFor { likes() == App.formatCount(129) }
        assertTrue(checkNotNull(LandscapeInfoCollection.getOrNull(item.landscapeId)).isLiked)
    }

    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        assertTrue("timed out", done())
    }
}
