/*
 * Runs YoRadar.load() against a local StubServer. The remote config reads the mutable config map
 * on every call, so changing a map entry changes what later loads see. The first test checks that
 * load() hands back the same task while it is running and after it succeeds. It also checks that
 * the current frame is within 20 minutes of now, that the maximum zoom is 10 and that the
 * authentication data is valid. The second test checks that a refused account gives no
 * capabilities, and that a later load makes a new task which succeeds once the password is right.
 */
package yo.lib.mp.model.radar

import android.app.Application
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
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
import rs.core.time.TimeUtil
import rs.weather.radar.tile.RadarApi
import stubs.server.StubServer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.loadedRemoteConfig

/** The radar capabilities through YoRadar.load() against the stand-in gateway on this machine. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@LooperMode(LooperMode.Mode.PAUSED)
class YoRadarLoadTest {
    private lateinit var server: StubServer
    private val config = HashMap<String, String>()

    @Before
    fun setUp() {
        Platform.attachContext(RuntimeEnvironment.getApplication())
        server = StubServer.start(0)
        // The radar base URL points at the local server's own port.
        config["foreca_radar_base_url"] = "http://127.0.0.1:${server.port()}/"
        config["network_id_new"] = "stub-radar-user"
        // The password has spaces around it. The first test still expects a successful load, while
        // the retry in the second test uses the bare value.
        config["content_provider_id_new"] = " stub-radar-password "
        YoModel.remoteConfig = loadedRemoteConfig(config)
    }

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun capabilitiesComeWithTheTokenAndFramesAroundNow() {
        val radar = YoRadar()
        val task = radar.load()
        assertSame("a running load is reused", task, radar.load())
        run(task)

        val data = checkNotNull(task.result?.capabilities).capabilitiesData
        val image = checkNotNull(data.getImageData(RadarApi.FORECA_EU_RADAR.imageDataKey))
        val times = checkNotNull(image.times)
        // times.current indexes the list of available timestamps. That entry is parsed to
        // milliseconds to compare with the clock.
        val now = TimeUtil.parseTimestamp(checkNotNull(times.available)[times.current])
        // 20 minutes is 1,200,000 ms, in either direction from now.
        assertTrue(Math.abs(System.currentTimeMillis() - now) < 20 * 60_000L)
        assertEquals(10, checkNotNull(image.extent).maxZoom)
        assertTrue(radar.isAuthenticationDatValid)
        assertSame("a successful load is reused", task, radar.load())
    }

    @Test
    fun refusedAccountGivesNoCapabilitiesAndALaterLoadRetries() {
        // The map is changed before YoRadar is created, so its first load is refused.
        config["content_provider_id_new"] = "wrong"
        val radar = YoRadar()
        val task = radar.load()
        run(task)

        assertNull(task.result?.capabilities)
        assertNull(radar.authenticationData)
        config["content_provider_id_new"] = "stub-radar-password"
        val retry = radar.load()
        // A failed load is not reused: the next load() returns a different task.
        assertTrue(retry !== task)
        run(retry)
        assertNotNull(retry.result?.capabilities)
    }

    /**
     * This helper does not call start(); it relies on the task from load() already running and
     * only pumps the main looper until it finishes or ten seconds pass.
     */
    private fun run(task: Task2) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!task.isFinished && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue("task did not finish", task.isFinished)
    }
}
