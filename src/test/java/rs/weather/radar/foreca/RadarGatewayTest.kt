package rs.weather.radar.foreca

import android.app.Application
import android.graphics.BitmapFactory
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import rs.weather.radar.RadarCredentials
import rs.weather.radar.request.TileRequestFactory
import rs.weather.radar.request.TileRequestQueue
import rs.weather.radar.tile.RadarApi
import rs.weather.radar.tile.TileParams
import rs.weather.radar.tile.TimeMoment
import rs.weather.radar.tile.request.ParamsTileRequest
import stubs.server.StubServer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.radar.AuthenticationData

/** Tiles through the app's radar client against the stand-in gateway on this machine. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RadarGatewayTest {
    private lateinit var server: StubServer
    private val base get() = "http://127.0.0.1:${server.port()}/"
    private val params get() = TileParams(8, 5, 4, TimeMoment(1_765_000_800_000L), RadarApi.FORECA_EU_RADAR)

    @Before
    fun setUp() {
        server = StubServer.start(0)
        YoModel.radar.authenticationData = null
    }

    @After
    fun tearDown() {
        server.stop()
    }

    private fun fetch(): ParamsTileRequest {
        val queue = TileRequestQueue()
        val done = CountDownLatch(1)
        queue.listener = object : TileRequestQueue.RequestListener {
            override fun onRequestReady(request: ParamsTileRequest) = done.countDown()
        }
        val request = TileRequestFactory(ForecaRadarProvider(ForecaWebClient(base)), false).createTileRequest(params)
        queue.scheduleRequest(request)
        assertTrue(done.await(20, TimeUnit.SECONDS))
        return request
    }

    @Test
    fun tileComesWithTheTokenTheGatewayGave() {
        RadarCredentials.setup(base, "stub-radar-user", "stub-radar-password")
        val request = fetch()

        assertTrue(request.isSuccess)
        val data = checkNotNull(request.data)
        val image = checkNotNull(BitmapFactory.decodeByteArray(data, 0, data.size))
        assertEquals(256, image.width)
        val auth = checkNotNull(YoModel.radar.authenticationData)
        assertEquals("Bearer " + auth.accessToken, auth.authHeaderValue)
        assertTrue(YoModel.radar.isAuthenticationDatValid)
    }

    @Test
    fun anExpiredTokenIsRenewedBeforeTheTile() {
        RadarCredentials.setup(base, "stub-radar-user", "stub-radar-password")
        YoModel.radar.authenticationData = AuthenticationData().apply {
            accessToken = "stale"
            authHeaderValue = "Bearer stale"
            expiresIn = 60
            timestamp = 1
        }
        val request = fetch()

        assertTrue(request.isSuccess)
        assertNotEquals("stale", checkNotNull(YoModel.radar.authenticationData).accessToken)
    }

    @Test
    fun refusedCredentialsGiveNoTileAndNoToken() {
        RadarCredentials.setup(base, "stub-radar-user", "wrong")
        val request = fetch()

        assertFalse(request.isSuccess)
        assertNull(request.data)
        assertNull(YoModel.radar.authenticationData)
    }
}
