/*
 * Adapts a Google Maps SDK map to the MpMap interface, converting between its LatLng, Point and
 * Marker types and the shared GeoPoint, ScreenPoint and MapMarker types. createMapAndLoadAsync
 * initializes the renderer, places a SupportMapFragment in the activity and asks it for the map.
 * Once the map arrives, click listeners are wired, initialized is set and onMapReady fires. Most
 * members read the lateinit map, so callers must wait for onMapReady, and only dispose checks
 * initialized. Tile overlays wrap a shared tile provider, loading tiles either through the main
 * dispatcher or on the requesting thread.
 */
package yo.host.map

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Point
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Tile
import com.google.android.gms.maps.model.TileOverlayOptions
import com.google.android.gms.maps.model.TileProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import rs.core.App
import rs.core.d
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.p
import rs.lib.mp.map.GeoBounds
import rs.lib.mp.map.GeoPoint
import rs.lib.mp.map.MapCameraPosition
import rs.lib.mp.map.MapMarker
import rs.lib.mp.map.MapMarkerOptions
import rs.lib.mp.map.MapProjection
import rs.lib.mp.map.MapUiSettings
import rs.lib.mp.map.MapVisibleRegion
import rs.lib.mp.map.MpMap
import rs.lib.mp.map.ScreenPoint
import rs.lib.mp.map.overlay.MapTileOverlay
import rs.lib.mp.map.overlay.MapTileOverlayOptions

internal fun Point.toScreenPoint() = ScreenPoint(x, y)
internal fun ScreenPoint.toPoint() = Point(x, y)
private const val TILE_SIZE = 256
private const val LOG_TAG = "YoRadar::YoGoogleMap"


/**
 * Builds a fresh wrapper on each call, so two wrappers of one marker are different objects. The
 * id, taken from the Google marker, is what identifies it.
 */
internal fun Marker.toIMarker(): MapMarker {
    return object : MapMarker {
        fun isVisible(): Boolean {
            return this@toIMarker.isVisible
        }

        override fun setVisible(v: Boolean) {
            this@toIMarker.isVisible = v
        }

        fun showBubble() {
            this@toIMarker.showInfoWindow()
        }

        override val id: String
            get() = this@toIMarker.id
    }
}

class YoGoogleMap(private val activity: Activity) : MpMap {
    private lateinit var mapFragment: SupportMapFragment
    /**
     * Set only in the getMapAsync callback. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var map: GoogleMap
    private var mapRenderer: MapsInitializer.Renderer? = null
    private var mapRendererInitialized = false
    private var initialized = false
    /**
     * Runs on the main dispatcher. The main-thread tile provider sends its tile loads here.
     */
    internal val mainThreadScope = CoroutineScope(Dispatchers.Main)

    override val supportsSettingMinMaxZoom = true

    override val onMapReady = FunctionSignal<Boolean>()

    override val applyTransparencyToTiles = false

    override val isInvisibleOverlayTileLoadAllowed = false

    /**
     * Lazy, but each property reads and writes map.uiSettings live, so any access also needs the
     * map to be ready.
     */
    override val uISettings by lazy {
        object : MapUiSettings {
            override var rotateGesturesEnabled: Boolean
                get() = map.uiSettings.isRotateGesturesEnabled
                set(value) {
                    map.uiSettings.isRotateGesturesEnabled = value
                }
            override var zoomControlsEnabled: Boolean
                get() = map.uiSettings.isZoomControlsEnabled
                set(value) {
                    map.uiSettings.isZoomControlsEnabled = value
                }
        }
    }

    override fun onStart() {
    }

    override fun onStop() {
    }

    override fun dispose() {
        // Skips cleanup when the map never arrived, since map would still be uninitialized.
        if (initialized) {
            map.setOnCameraMoveListener(null)
            map.clear()
        }
    }

    override val cameraPosition: MapCameraPosition
        get() {
            val position = map.cameraPosition
            return MapCameraPosition(convertToYoLatLng(position.target), position.zoom)
        }

    override val mapProjection: MapProjection
        get() {
            return object : MapProjection {
                override fun fromScreenLocation(point: ScreenPoint): GeoPoint {
                    return convertToYoLatLng(map.projection.fromScreenLocation(point.toPoint()))
                }

                override fun toScreenLocation(latLng: GeoPoint): ScreenPoint {
                    return map.projection.toScreenLocation(convertToGoogleLatLng(latLng)).toScreenPoint()
                }
            }
        }

    override fun moveCamera(target: GeoPoint, zoom: Float, isAnimated: Boolean) {
        val positionBuilder = CameraPosition.Builder().target(convertToGoogleLatLng(target))
        // A negative zoom leaves zoom out of the built position. For example, moveCamera(p, -1f,
        // true) animates to p without setting a zoom.
        if (zoom >= 0) {
            positionBuilder.zoom(zoom)
        }
        val update = CameraUpdateFactory.newCameraPosition(positionBuilder.build())
        if (isAnimated) {
            map.animateCamera(update)
        } else {
            map.moveCamera(update)
        }
    }

    override var maxZoom: Int
        get() = map.maxZoomLevel.toInt()
        set(value) {
            p("YoRadar::YoGoogleMap", "maxZoom -> $value")
            map.setMaxZoomPreference(value.toFloat())
        }

    override var minZoom: Int
        get() = map.minZoomLevel.toInt()
        set(value) {
            p("YoRadar::YoGoogleMap", "minZoom -> $value")
            map.setMinZoomPreference(value.toFloat())
        }

    override fun setOnCameraChangeListener(listener: ObjectEventListener<MapCameraPosition>?) {
        if (listener == null) {
            map.setOnCameraMoveListener(null)
        } else {
            // Each camera move rereads the full cameraPosition and passes it to the listener. A
            // null listener removes the map's move listener.
            map.setOnCameraMoveListener { listener.onEvent(cameraPosition) }
        }

    }

    override var onMapClickListener: ((GeoPoint) -> Unit)? = null

    override var onMarkerClickListener: ((MapMarker) -> Boolean)? = null

    override fun addTileOverlay(tileOverlayOptions: MapTileOverlayOptions): MapTileOverlay {
        d("YoRadar::YoGoogleMap", "addTileOverlay: $tileOverlayOptions")
        val options = TileOverlayOptions()
        options.visible(tileOverlayOptions.isVisible)
        options.transparency(tileOverlayOptions.transparency)
        val tileProvider: TileProvider
        if (tileOverlayOptions.loadTilesOnMainThread) {
            // runBlocking holds the requesting thread while async runs the load on the main
            // dispatcher. The Tile it yields is what the provider returns.
            tileProvider = TileProvider { x, y, z ->
                runBlocking {
                    val result = mainThreadScope.async {
                        // The tile is loaded on the main thread; the provider blocks until it is ready
                        Tile(
                            256, 256,
                            tileOverlayOptions.tileProvider.getTile(x, y, z)
                        )
                    }.await()

                    result
                }
            }
        } else {
            tileProvider = TileProvider { x, y, z ->
                // The tile is loaded synchronously on the calling thread, which must not be the main thread
                check (!App.threadController.isCurrentThread)
                Tile(
                    256, 256,
                    tileOverlayOptions.tileProvider.getTile(
                        x,
                        y,
                        z
                    )
                )
            }
        }
        options.tileProvider(tileProvider)
        val tileOverlay = map.addTileOverlay(options)
            ?: throw IllegalStateException("Required value was null.")
        // The returned overlay delegates clearTileCache, isVisible and remove directly to the
        // Google overlay.
        val result = object : MapTileOverlay {
            override fun clearTileCache() {
                tileOverlay.clearTileCache()
            }

            override var isVisible: Boolean
                get() = tileOverlay.isVisible
                set(value) {
                    tileOverlay.isVisible = value
                }

            override fun remove() {
                tileOverlay.remove()
            }

        }
        return result
    }

    override fun addMarkerFromResource(markerOptions: MapMarkerOptions): MapMarker {
        val options = MarkerOptions()
        // Both marker builders use alpha 0.9. This one takes its icon from a drawable resource id
        // and sets no title.
        options.alpha(0.9f)
        options.position(convertToGoogleLatLng(markerOptions.position))
        options.icon(BitmapDescriptorFactory.fromResource(markerOptions.resourceId))
        val marker = map.addMarker(options) ?: throw IllegalStateException("Required value was null.")
        return marker.toIMarker()
    }

    override fun addMarkerFromBitmap(markerOptions: MapMarkerOptions): MapMarker {
        val options = MarkerOptions()
        val title = markerOptions.title
        if (title != null) {
            options.title(title)
        }
        options.alpha(0.9f)
        options.position(convertToGoogleLatLng(markerOptions.position))
        // bitmap must be set and must be an android Bitmap. A null throws IllegalStateException,
        // and any other type throws ClassCastException.
        options.icon(BitmapDescriptorFactory.fromBitmap((markerOptions.bitmap ?: throw IllegalStateException("Required value was null.")) as Bitmap))
        val marker = map.addMarker(options) ?: throw IllegalStateException("Required value was null.")
        return marker.toIMarker()
    }

    override val isMapServiceAvailable: Boolean
        get() {
            // Only ConnectionResult.SUCCESS counts as available here.
            return GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS
        }

    override fun showErrorDialog() {
        GoogleApiAvailability.getInstance().let {
            val connectionStatusCode = it.isGooglePlayServicesAvailable(activity)
            // The request code lets the activity tell this dialog's result apart in its
            // activity-result callback.
            it.showErrorDialogFragment(activity, connectionStatusCode, GOOGLE_API_ERROR_DIALOG_REQUEST_CODE)
        }
    }

    /**
     * Integer zoom variant: it always moves without animation, and a negative zoomControl leaves
     * zoom unset.
     */
    override fun moveCamera(target: GeoPoint, zoomControl: Int) {
        val positionBuilder = CameraPosition.Builder().target(convertToGoogleLatLng(target))
        if (zoomControl >= 0) positionBuilder.zoom(zoomControl.toFloat())
        val update = CameraUpdateFactory.newCameraPosition(positionBuilder.build())
        map.moveCamera(update)
    }

    override fun loadStyle(resource: Int) {
        val style = MapStyleOptions.loadRawResourceStyle(activity, resource)
        map.setMapStyle(style)
    }

    override val visibleRegion: MapVisibleRegion
        get() {
            val projection = map.projection
            val region = projection.visibleRegion
            // Converts the bounding box and all four corner points of the visible area.
            return MapVisibleRegion(convertToYoLatLngBounds(region.latLngBounds), convertToYoLatLng(region.farRight), convertToYoLatLng(region.nearRight), convertToYoLatLng(region.nearLeft), convertToYoLatLng(region.farLeft))
        }

    override fun createMapAndLoadAsync(zoomControl: Int) {
        if (!mapRendererInitialized) {
            // Renderer initialization is asynchronous. The fragment is only created from its
            // callback, after mapRenderer is stored.
            MapsInitializer.initialize(activity, com.google.android.gms.maps.MapsInitializer.Renderer.LATEST) {
                p("YoRadar::YoGoogleMap", "handleMapRendererInitialized: $it")
                mapRenderer = it
                doCreateMapAndLoadAsync(zoomControl)
            }
        } else {
            doCreateMapAndLoadAsync(zoomControl)
        }
    }

    private fun doCreateMapAndLoadAsync(zoomControl: Int) {
        createMapFragment(zoomControl)
        loadMapAsync()
    }

    private fun createMapFragment(zoomControl: Int) {
        val fragment = SupportMapFragment()
        (activity as AppCompatActivity).supportFragmentManager
            .beginTransaction()
            .replace(zoomControl, fragment)
            .commit()
        this.mapFragment = fragment
    }

    fun loadMapAsync() {
        // initialized is set before onMapReady fires, so listeners of that signal can use every
        // map member and a later dispose cleans up.
        mapFragment.getMapAsync {
            map = it

            // onMapClickListener is read on every click, so it can be assigned or changed at any
            // time. No click is forwarded while it is null.
            it.setOnMapClickListener { latLng ->
                onMapClickListener?.invoke(convertToYoLatLng(latLng))
            }

            it.setOnMarkerClickListener { marker ->
                onMarkerClickListener?.invoke(marker.toIMarker()) ?: false
            }

            initialized = true
            onMapReady.fire(true)
        }
    }

    companion object {
        const val GOOGLE_API_ERROR_DIALOG_REQUEST_CODE = 11

        /**
         * These conversions copy only latitude and longitude, with no range checks.
         */
        fun convertToYoLatLng(point: LatLng): GeoPoint {
            return GeoPoint(point.latitude, point.longitude)
        }

        fun convertToYoLatLngBounds(bounds: LatLngBounds): GeoBounds {
            val southwest = convertToYoLatLng(bounds.southwest)
            val northeast = convertToYoLatLng(bounds.northeast)
            return GeoBounds(southwest, northeast)
        }

        fun convertToGoogleLatLng(point: GeoPoint): LatLng {
            return LatLng(point.latitude, point.longitude)
        }
    }
}
