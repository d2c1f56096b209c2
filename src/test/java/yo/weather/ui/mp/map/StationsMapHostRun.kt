package yo.weather.ui.mp.map

import android.widget.TextView
import org.junit.Assert.assertTrue
import org.junit.Test
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.lib.android.map.MapFactory
import rs.lib.mp.map.GeoPoint
import rs.lib.mp.map.MapCameraPosition
import rs.lib.mp.map.MapMarker
import rs.lib.mp.map.MapMarkerOptions
import rs.lib.mp.map.MapProjection
import rs.lib.mp.map.MapVisibleRegion
import rs.lib.mp.map.MapUiSettings
import rs.lib.mp.map.MpMap
import rs.lib.mp.map.overlay.MapTileOverlay
import rs.lib.mp.map.overlay.MapTileOverlayOptions
import android.app.Activity
import android.content.Intent
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import yo.host.LoadedHostTest
import yo.lib.AppServices
import yo.weather.ui.mp.CurrentWeatherSettingsActivity

/**
 * The stations map, opened from the "Map" link of the current-weather settings (opened as the main
 * screen opens them), shows the stations the server knows near the location as markers on the map.
 */
class StationsMapHostRun : LoadedHostTest() {
    @Test
    fun theMapShowsTheStationsNearTheLocation() {
        val map = TestMap()
        AppServices.mapFactory = MapFactory { map }
        val settings = Robolectric.buildActivity(CurrentWeatherSettingsActivity::class.java,
            Intent(app, CurrentWeatherSettingsActivity::class.java)).setup().get()
        waitFor { findText(settings.window.decorView, "Map") != null }
        checkNotNull(findText(settings.window.decorView, "Map")).performClick()
        started(settings, StationsMapActivity::class.java)

        // London's metar stations (the location's own marker is there too).
        waitFor { map.markers.size >= 3 }
        assertTrue(map.markers.toString(), GeoPoint(51.52, -0.11) in map.markers)
        assertTrue(map.markers.toString(), GeoPoint(51.505, 0.055) in map.markers)
    }

    /** The activity that [from] started last, created and resumed as the system would. */
    private fun <T : Activity> started(from: Activity, cls: Class<T>): T {
        val intent = checkNotNull(shadowOf(from).nextStartedActivity)
        assertEquals(cls.name, intent.component?.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    private fun findText(v: android.view.View, text: String): TextView? = when {
        v is TextView && v.text.toString() == text -> v
        v is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findText(v.getChildAt(it), text) }
        else -> null
    }

    /**
     * The map library can't draw under Robolectric: this map is ready once created and keeps the
     * places of the markers put on it.
     */
    private class TestMap : MpMap {
        val markers = mutableListOf<GeoPoint>()
        override val supportsSettingMinMaxZoom = true
        override val onMapReady = FunctionSignal<Boolean>()
        override val applyTransparencyToTiles = false
        override val isInvisibleOverlayTileLoadAllowed = false
        override val uISettings = object : MapUiSettings {
            override var rotateGesturesEnabled = false
            override var zoomControlsEnabled = false
        }
        override var cameraPosition = MapCameraPosition(GeoPoint(0.0, 0.0), 1f)
        override val mapProjection: MapProjection get() = TODO()
        override val visibleRegion: MapVisibleRegion get() = TODO()
        override val isMapServiceAvailable = true
        override var maxZoom = 20
        override var minZoom = 0
        override var onMapClickListener: ((GeoPoint) -> Unit)? = null
        override var onMarkerClickListener: ((MapMarker) -> Boolean)? = null
        override fun createMapAndLoadAsync(zoomControl: Int) = onMapReady.fire(true)
        override fun onStart() {}
        override fun onStop() {}
        override fun dispose() {}
        override fun moveCamera(target: GeoPoint, zoom: Float, isAnimated: Boolean) {
            cameraPosition = MapCameraPosition(target, zoom)
        }
        override fun moveCamera(target: GeoPoint, zoomControl: Int) {}
        override fun setOnCameraChangeListener(listener: ObjectEventListener<MapCameraPosition>?) {}
        override fun addTileOverlay(tileOverlayOptions: MapTileOverlayOptions): MapTileOverlay = TODO()
        override fun addMarkerFromResource(markerOptions: MapMarkerOptions) = addMarker(markerOptions)
        override fun addMarkerFromBitmap(markerOptions: MapMarkerOptions) = addMarker(markerOptions)
        override fun loadStyle(resource: Int) {}
        override fun showErrorDialog() {}

        private fun addMarker(options: MapMarkerOptions): MapMarker {
            markers.add(options.position)
            val id = "m${markers.size}"
            return object : MapMarker {
                override val id = id
                override fun setVisible(v: Boolean) {}
            }
        }
    }
}
