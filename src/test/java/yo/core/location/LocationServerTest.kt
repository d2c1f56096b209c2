/*
 * Runs three location jobs against a StubServer: the place search, the info loader and the IP
 * location task. The server listens on a free port, and the JVM http proxy properties point every
 * request at it while the user root domain is a fixed name. The main looper is paused, so waitFor
 * keeps idling it until each job reports done. setUp attaches the context before any
 * configuration, and registers the manager in AppBuild so that jobs looking it up there get this
 * one. tearDown clears the proxy properties, the domain and the registry, then stops the server.
 */
package yo.core.location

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
import org.robolectric.annotation.LooperMode
import rs.core.Platform
import stubs.server.StubServer
import yo.core.AppBuild
import yo.core.options.PrefsStore
import yo.core.server.ServerConfig

/**
 * The location jobs against the local stand-in server (reached through the debug domain setting):
 * the place search, a location's info from the world server, and the place of the device's address.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@LooperMode(LooperMode.Mode.PAUSED)
class LocationServerTest {
    private lateinit var server: StubServer
    private lateinit var manager: LocationManager2

    @Before
    fun setUp() {
        Platform.attachContext(RuntimeEnvironment.getApplication())
        // Port 0 lets the server choose a free port, which port() reads back for the proxy
        // setting.
        server = StubServer.start(0)
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server.port().toString())
        PrefsStore.setUserRootDomain("weatherapp.example")
        ServerConfig.init("android1", "test-client")
        // The location server name is set on its own, in addition to init.
        ServerConfig.locationServerName = "android1"
        manager = LocationManager2()
        AppBuild.locationManager = manager
    }

    @After
    fun tearDown() {
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
        PrefsStore.setUserRootDomain(null)
        LocationInfos.reset()
        server.stop()
    }

    @Test
    fun typedTextGivesMatchingPlaces() {
        val task = SuggestionsLoadTask("pra")
        task.start()
        waitFor { task.isFinished }
        val found = checkNotNull(task.suggestions)
        assertEquals(listOf("gn:3067696"), found.map { it.locationId })
        assertTrue(found[0].name!!.startsWith("Prague"))
    }

    @Test
    fun aDistrictIsDownloadedWithItsCity() {
        manager.getInfoLoader().load("5110302", "test")
        // A district load also stores its city in the registry, which is why "5128581" can be
        // fetched with get below.
        waitFor { LocationInfos.find("5110302") != null }
        val info = LocationInfos.get("5110302")
        assertEquals("Brooklyn", info.name)
        assertEquals("gn:5128581", checkNotNull(info.cityInfo).id)
        assertEquals("gn:5128581", LocationInfos.get("5128581").id)
        assertTrue(info.isValid)
    }

    @Test
    fun theAddressPlaceIsKeptAsIpLocation() {
        // The task is expected to start on creation; the test never calls start on it.
        val task = manager.createIpLocationTask()
        waitFor { task.isFinished }
        assertTrue("${task.error}", task.isSuccess)
        assertEquals("gn:2643743", checkNotNull(manager.ipLocation).locationId)
        assertEquals("London", LocationInfos.get("2643743").name)
    }

    /**
     * Polls every 20 ms for up to 10 seconds. Each pass idles the paused main looper, so results
     * posted to it run; the final assertion fails if the deadline passed first.
     */
    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue("did not finish", done())
    }
}
