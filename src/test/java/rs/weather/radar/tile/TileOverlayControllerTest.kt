/*
 * Runs TileOverlayController against a local StubServer, with a hand-made MpMap that records each
 * tile overlay added to it. setUp points the remote config and radar credentials at the server,
 * then clears the shared authentication data and cache. start builds the controller for the EU
 * region, collects its status states, shows the overlays and asks the loading overlay for a tile,
 * which is what triggers the capabilities load. idleUntil pumps the paused main looper with short
 * sleeps until a condition holds or 20 s pass. The success test then reads the moments, the zoom
 * bounds and a live-frame tile, and the error test uses a refused account.
 */
package rs.weather.radar.tile

import android.app.Application
import android.graphics.BitmapFactory
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import rs.core.Platform
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.lib.mp.map.GeoBounds
import rs.lib.mp.map.GeoPoint
import rs.lib.mp.map.MapCameraPosition
import rs.lib.mp.map.MapMarker
import rs.lib.mp.map.MapMarkerOptions
import rs.lib.mp.map.MapProjection
import rs.lib.mp.map.MapUiSettings
import rs.lib.mp.map.MapVisibleRegion
import rs.lib.mp.map.MpMap
import rs.lib.mp.map.overlay.MapTileOverlay
import rs.lib.mp.map.overlay.MapTileOverlayOptions
import rs.weather.radar.RadarCredentials
import rs.weather.radar.foreca.ForecaRadarProvider
import rs.weather.radar.foreca.ForecaWebClient
import rs.weather.radar.request.TileRequestFactory
import rs.weather.radar.tile.repository.TileCacheImpl
import stubs.server.StubServer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.loadedRemoteConfig
import yo.viewmodel.ViewState

/** The radar overlay: capabilities and tiles from the stand-in gateway on this machine. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
// YoModel.radar keeps a successful capabilities load: the refused one runs first.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class TileOverlayControllerTest {
    private lateinit var server: StubServer
    /**
     * A test edits this map after setUp, and the refused-account test expects that edit to reach
     * the controller.
     */
    private val config = HashMap<String, String>()
    private val base get() = "http://127.0.0.1:${server.port()}/"

    /** The map as the controller sees it: zoom 6 over a few tiles of central Europe. */
    private class TestMap : MpMap {
        /**
         * Overlay options by tag, in insertion order. Tests look up the "loading" overlay and each
         * moment's overlay by tag.
         */
        val overlays = LinkedHashMap<String, MapTileOverlayOptions>()
        override val supportsSettingMinMaxZoom = true
        override val onMapReady = FunctionSignal<Boolean>()
        override val applyTransparencyToTiles = false
        override val isInvisibleOverlayTileLoadAllowed = false
        override val uISettings = object : MapUiSettings {
            override var rotateGesturesEnabled = true
            override var zoomControlsEnabled = true
        }
        override val cameraPosition = MapCameraPosition(GeoPoint(51.0, 10.0), 6f)
        /**
         * Projection and marker creation throw, so the test fails if the controller reaches them.
         */
        override val mapProjection: MapProjection get() = throw UnsupportedOperationException()
        /**
         * Builds the visible region from these bounds, deriving the other two corners from the
         * north-east and south-west points.
         */
        override val visibleRegion = GeoBounds(GeoPoint(50.0, 8.0), GeoPoint(52.0, 12.0)).let {
            MapVisibleRegion(it, it.nE, GeoPoint(it.sW.latitude, it.nE.longitude), it.sW, GeoPoint(it.nE.latitude, it.sW.longitude))
        }
        override val isMapServiceAvailable = true
        override var maxZoom = 20
        override var minZoom = 0
        override var onMapClickListener: ((GeoPoint) -> Unit)? = null
        override var onMarkerClickListener: ((MapMarker) -> Boolean)? = null
        override fun createMapAndLoadAsync(zoomControl: Int) {}
        override fun onStart() {}
        override fun onStop() {}
        override fun dispose() {}
        override fun moveCamera(target: GeoPoint, zoom: Float, isAnimated: Boolean) {}
        override fun moveCamera(target: GeoPoint, zoomControl: Int) {}
        override fun setOnCameraChangeListener(listener: ObjectEventListener<MapCameraPosition>?) {}
        /**
         * Records the options and returns an overlay that keeps only its visibility flag.
         */
        override fun addTileOverlay(tileOverlayOptions: MapTileOverlayOptions): MapTileOverlay {
            overlays[tileOverlayOptions.tag] = tileOverlayOptions
            return object : MapTileOverlay {
                override var isVisible = tileOverlayOptions.isVisible
                override fun clearTileCache() {}
                override fun remove() {}
            }
        }
        override fun addMarkerFromResource(markerOptions: MapMarkerOptions): MapMarker = throw UnsupportedOperationException()
        override fun addMarkerFromBitmap(markerOptions: MapMarkerOptions): MapMarker = throw UnsupportedOperationException()
        override fun loadStyle(resource: Int) {}
        override fun showErrorDialog() {}
    }

    @Before
    fun setUp() {
        Platform.attachContext(RuntimeEnvironment.getApplication())
        server = StubServer.start(0)
        // Base URL and account entries that the controller reads from the remote config.
        config["foreca_radar_base_url"] = base
        config["network_id_new"] = "stub-radar-user"
        config["content_provider_id_new"] = "stub-radar-password"
        YoModel.remoteConfig = loadedRemoteConfig(config)
        RadarCredentials.setup(base, "stub-radar-user", "stub-radar-password")
        YoModel.radar.authenticationData = null
        TileCacheImpl.clearCacheAndCancelTimer()
    }

    @After
    fun tearDown() {
        server.stop()
    }

    private fun idleUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // Fails with "timed out" if the condition is still false at the deadline.
        assertTrue("timed out", condition())
    }

    private fun start(map: TestMap): Pair<TileOverlayController, List<ViewState>> {
        val controller = TileOverlayController(map, RadarRegion.EU, 0,
            TileRequestFactory(ForecaRadarProvider(ForecaWebClient(base)), false))
        val states = ArrayList<ViewState>()
        controller.getStatusEvent().add { states.add(it) }
        controller.showOverlays()
        // The map asks the loading overlay for its first tile: the controller loads capabilities.
        checkNotNull(map.overlays["loading"]).tileProvider.getTile(33, 21, 6)
        return controller to states
    }

    @Test
    fun liveFrameTilesComeFromTheGatewayOnceTheMapAsks() {
        val map = TestMap()
        val (controller, states) = start(map)
        // A success status means the capabilities have arrived.
        idleUntil { states.lastOrNull()?.isSuccess == true }
        var loadingDone = 0
        // Registered only after success, so it counts loading events from the tile request below.
        controller.loadingEvent.add { loadingDone++ }

        val moments = controller.getTimeMoments()
        // Exactly one moment is the live frame, and the list is already in time order.
        assertEquals(1, moments.count { it.isNow })
        assertEquals(moments.sortedBy { it.timeMillis }, moments)
        // The zoom range is the layers' shared one, never below 4.
        assertEquals(4, map.minZoom)
        // 10 is the top of the shared range.
        assertEquals(10, map.maxZoom)
        val live = moments.first { it.isNow }
        // Each moment's overlay is tagged with the moment's string form.
        val provider = checkNotNull(map.overlays[live.toString()]).tileProvider
        // The first ask returns an empty array at once instead of waiting for the download.
        assertEquals(0, checkNotNull(provider.getTile(33, 21, 6)).size)

        idleUntil { loadingDone > 0 }
        // After a loading event, the same ask returns the downloaded tile.
        val tile = checkNotNull(provider.getTile(33, 21, 6))
        assertEquals(256, checkNotNull(BitmapFactory.decodeByteArray(tile, 0, tile.size)).width)
        controller.onDispose()
    }

    @Test
    fun errorStateWhenTheAccountIsRefused() {
        // Changed after setUp but before start, so the capabilities load uses the wrong password.
        config["content_provider_id_new"] = "wrong"
        val (controller, states) = start(TestMap())
        idleUntil { states.any { it.isError } }
        // An error status is reached and no success is ever reported.
        assertTrue(states.none { it.isSuccess })
        // The placeholder moment of the constructor is gone too.
        assertTrue(controller.getTimeMoments().isEmpty())
        controller.onDispose()
    }
}
