package yo.host.map

import android.graphics.Point
import com.google.android.gms.maps.model.Marker
import rs.lib.mp.map.MapMarker
import rs.lib.mp.map.ScreenPoint

/**
 * Both conversions copy x and y unchanged.
 */
internal fun Point.toScreenPoint() = ScreenPoint(x, y)
internal fun ScreenPoint.toPoint() = Point(x, y)
private const val TILE_SIZE = 256
private const val LOG_TAG = "YoRadar::YoGoogleMap"


/**
 * Visibility and id go through the wrapped marker on each access. No state is kept in the wrapper.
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
