/*
 * Runs the app's radar tile client end to end against a local StubServer and checks token handling
 * and tile delivery. Each test starts a fresh server, clears the shared authentication data and
 * tile cache, and sets credentials before fetching. fetch schedules one tile request on a
 * TileRequestQueue and waits up to 20 seconds on a latch that the queue's listener releases, so
 * the assertions run only once the request is complete. Results are read from YoModel.radar, which
 * is shared across tests; setUp resets it for that reason.
 */
package rs.weather.radar.foreca

import android.app.Application
import android.graphics.BitmapFactory
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import rs.weather.radar.RadarCredentials
import rs.weather.radar.request.TileRequestFactory
import rs.weather.radar.request.TileRequestQueue
import rs.weather.radar.tile.RadarApi
import rs.weather.radar.tile.TileParams
import rs.weather.radar.tile.TimeMoment
import rs.weather.radar.tile.repository.TileCacheImpl
import rs.weather.radar.tile.repository.TileData
import rs.weather.radar.tile.repository.TileListener
import rs.weather.radar.tile.repository.TileRepository
import rs.weather.radar.tile.request.ParamsTileRequest
import stubs.server.StubServer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.radar.AuthenticationData
import yo.lib.mp.model.radar.CapabilitiesData
import yo.lib.mp.model.radar.ExtentData
import yo.lib.mp.model.radar.ImageData

/** Tiles through the app's radar client against the stand-in gateway on this machine. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RadarGatewayTest {
    private lateinit var server: StubServer
    /**
     * The URL is built from the running server's port on every access.
     */
    private val base get() = "http://127.0.0.1:${server.port()}/"
    /**
     * x 8, y 5, zoom 4 on the EU radar layer at a fixed moment.
     */
    private val params get() = TileParams(8, 5, 4, TimeMoment(1_765_000_800_000L), RadarApi.FORECA_EU_RADAR)

    @Before
    fun setUp() {
        server = StubServer.start(0)
        // Without these resets, data left by an earlier test could let a request skip the token
        // call or be answered from the cache.
        YoModel.radar.authenticationData = null
        TileCacheImpl.clearCacheAndCancelTimer()
    }

    @After
    fun tearDown() {
        server.stop()
    }

    private fun fetch(): ParamsTileRequest {
        val queue = TileRequestQueue()
        val done = CountDownLatch(1)
        // The latch passes completion from the listener to the waiting test thread.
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
        // The bytes must decode to an image 256 pixels wide, so the body is a real tile image.
        val image = checkNotNull(BitmapFactory.decodeByteArray(data, 0, data.size))
        assertEquals(256, image.width)
        val auth = checkNotNull(YoModel.radar.authenticationData)
        // The header value is the token the gateway returned, with the Bearer prefix.
        assertEquals("Bearer " + auth.accessToken, auth.authHeaderValue)
        assertTrue(YoModel.radar.isAuthenticationDatValid)
    }

    @Test
    fun repositoryCutsADeeperTileFromTheDownloadedMinZoomTile() {
        RadarCredentials.setup(base, "stub-radar-user", "stub-radar-password")
        val repository = TileRepository(TileRequestQueue(), TileRequestFactory(ForecaRadarProvider(ForecaWebClient(base)), false))
        // With this extent of 4 to 8 for the EU layer, zoom 3 gets no tile at all, and zoom 5 is
        // served from a zoom 4 download.
        repository.capabilities = CapabilitiesData(mapOf(RadarApi.FORECA_EU_RADAR.id to ImageData(null, ExtentData(4, 8))))
        // The listener may add entries from another thread while the test thread reads, so a
        // copy-on-write list is used.
        val loaded = CopyOnWriteArrayList<TileData>()
        repository.listener = object : TileListener {
            override fun onTileLoaded(tileData: TileData) {
                loaded.add(tileData)
            }
        }
        val moment = TimeMoment(1_765_000_800_000L)
        // Halving x 17 and y 10 with integer division gives the zoom 4 parent (8, 5).
        val child = TileParams(17, 10, 5, moment, RadarApi.FORECA_EU_RADAR)

        assertNull(repository.getTile(TileParams(1, 1, 3, moment, RadarApi.FORECA_EU_RADAR)))
        // The first ask returns a placeholder in the loading state, not null.
        assertTrue(checkNotNull(repository.getTile(child)).isLoading)
        val deadline = System.currentTimeMillis() + 20000
        // Idles the main looper until a zoom 5 tile is reported or 20 s pass.
        while (loaded.none { it.tileParams.zoom == 5 } && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }

        // The zoom 4 parent (8, 5) came from the gateway; the asked tile was cut from it.
        assertEquals(listOf(4 to true, 5 to true), loaded.map { it.tileParams.zoom to it.isLoaded })
        assertEquals(8 to 5, loaded[0].tileParams.x to loaded[0].tileParams.y)
        // Asking again for the same params now returns the loaded tile without another wait.
        val tile = checkNotNull(repository.getTile(TileParams(17, 10, 5, moment, RadarApi.FORECA_EU_RADAR)))
        assertTrue(tile.isLoaded)
        assertEquals(256, BitmapFactory.decodeByteArray(tile.data, 0, tile.data.size).width)
    }

    @Test
    fun anExpiredTokenIsRenewedBeforeTheTile() {
        RadarCredentials.setup(base, "stub-radar-user", "stub-radar-password")
        // Timestamp 1 with expiresIn 60 puts the token's expiry far in the past, so the client has
        // to fetch a new token before it asks for the tile.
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
        // With a refused password, neither a tile nor authentication data is stored.
        RadarCredentials.setup(base, "stub-radar-user", "wrong")
        val request = fetch()

        assertFalse(request.isSuccess)
        assertNull(request.data)
        assertNull(YoModel.radar.authenticationData)
    }
}
