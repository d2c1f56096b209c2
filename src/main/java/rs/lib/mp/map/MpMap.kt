package rs.lib.mp.map

import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.lib.mp.map.overlay.MapTileOverlay
import rs.lib.mp.map.overlay.MapTileOverlayOptions

/**
 * A map on screen: camera, projection, zoom limits, tile overlays and markers. The platform
 * supplies it; it is usable once [onMapReady] fires.
 */
interface MpMap {
    val supportsSettingMinMaxZoom: Boolean
    val onMapReady: FunctionSignal<Boolean>
    val applyTransparencyToTiles: Boolean
    val isInvisibleOverlayTileLoadAllowed: Boolean
    val uISettings: MapUiSettings
    val cameraPosition: MapCameraPosition
    val mapProjection: MapProjection
    val visibleRegion: MapVisibleRegion
    val isMapServiceAvailable: Boolean
    var maxZoom: Int
    var minZoom: Int
    var onMapClickListener: ((GeoPoint) -> Unit)?
    var onMarkerClickListener: ((MapMarker) -> Boolean)?

    fun createMapAndLoadAsync(zoomControl: Int)

    fun onStart()

    fun onStop()

    fun dispose()

    /** A negative zoom keeps the current one. */
    fun moveCamera(target: GeoPoint, zoom: Float, isAnimated: Boolean)

    fun moveCamera(target: GeoPoint, zoomControl: Int)

    fun setOnCameraChangeListener(listener: ObjectEventListener<MapCameraPosition>?)

    fun addTileOverlay(tileOverlayOptions: MapTileOverlayOptions): MapTileOverlay

    fun addMarkerFromResource(markerOptions: MapMarkerOptions): MapMarker

    fun addMarkerFromBitmap(markerOptions: MapMarkerOptions): MapMarker

    fun loadStyle(resource: Int)

    fun showErrorDialog()
}
