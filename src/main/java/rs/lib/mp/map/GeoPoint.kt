package rs.lib.mp.map

/** A place on the earth, in degrees. */
data class GeoPoint(val latitude: Double, val longitude: Double)

/** The box between a south-west and a north-east corner, edges included. */
data class GeoBounds(val sW: GeoPoint, val nE: GeoPoint) {
    fun containsPoint(point: GeoPoint): Boolean =
        point.latitude in sW.latitude..nE.latitude && point.longitude in sW.longitude..nE.longitude
}

/** A point on the map view, in pixels from its top-left corner. */
data class ScreenPoint(val x: Int, val y: Int)

interface MapProjection {
    fun fromScreenLocation(point: ScreenPoint): GeoPoint

    fun toScreenLocation(latLng: GeoPoint): ScreenPoint
}

class MapCameraPosition(val target: GeoPoint, val zoom: Float)

/** What the camera sees: the bounding box and the four corners. */
class MapVisibleRegion(
    val bounds: GeoBounds,
    val farRight: GeoPoint,
    val nearRight: GeoPoint,
    val nearLeft: GeoPoint,
    val farLeft: GeoPoint,
)

interface MapUiSettings {
    var rotateGesturesEnabled: Boolean
    var zoomControlsEnabled: Boolean
}

interface MapMarker {
    val id: String

    fun setVisible(v: Boolean)
}

/** A marker's icon (a drawable resource or a bitmap), place and opacity. */
class MapMarkerOptions private constructor(
    val resourceId: Int,
    val bitmap: Any?,
    val position: GeoPoint,
    val alpha: Float,
) {
    var title: String? = null

    constructor(resourceId: Int, position: GeoPoint, alpha: Float) : this(resourceId, null, position, alpha)

    constructor(bitmap: Any, position: GeoPoint, alpha: Float) : this(0, bitmap, position, alpha)
}

