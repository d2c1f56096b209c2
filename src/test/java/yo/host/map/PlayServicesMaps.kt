package yo.host.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.os.Binder
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.View
import com.google.android.gms.dynamic.IObjectWrapper
import com.google.android.gms.dynamic.ObjectWrapper
import com.google.android.gms.internal.maps.zzag
import com.google.android.gms.internal.maps.zzi
import com.google.android.gms.internal.maps.zzx
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate
import com.google.android.gms.maps.internal.IGoogleMapDelegate
import com.google.android.gms.maps.internal.IMapFragmentDelegate
import com.google.android.gms.maps.internal.IProjectionDelegate
import com.google.android.gms.maps.internal.IUiSettingsDelegate
import com.google.android.gms.maps.internal.zzal
import com.google.android.gms.maps.internal.zzar
import com.google.android.gms.maps.internal.zzat
import com.google.android.gms.maps.internal.zzf
import com.google.android.gms.maps.internal.zzt
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.TileOverlayOptions
import com.google.android.gms.maps.model.TileProvider
import com.google.android.gms.maps.model.VisibleRegion
import java.lang.reflect.Proxy
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.tan

/**
 * Stand-in, under Robolectric, for the maps module that the Google Play services app serves to the
 * play-services-maps library (ShadowMapsModule hands it out): the library's own classes (GoogleMap,
 * SupportMapFragment, Marker, TileOverlay, CameraUpdateFactory, BitmapDescriptorFactory) run
 * against these delegates. A map fragment's view is a plain view that draws a web-mercator map of
 * 256 dp tiles: a grid, the visible tile overlays' tiles and the markers' icons. The map is handed
 * to getMapAsync at once (on the main thread); camera updates apply at once and tell the camera
 * move listener; each visible overlay's provider is asked, on a loader thread as on a device, for
 * the tiles in view at the camera's whole zoom, again when the camera moves, the overlay shows or
 * its cache is cleared. The delegates' obfuscated method names are those of play-services-maps 18.0.
 */
object PlayServicesMaps {
    private val main = Handler(Looper.getMainLooper())
    private val loader by lazy { Handler(HandlerThread("maps stand-in tile loader").also { it.start() }.looper) }
    private var lastId = 0
    private val maps = ArrayList<StandInMap>()

    /** For the host runs: where the newest map shows markers. */
    fun shownMarkers(): List<LatLng> = maps.last().markers.filter { it.visible }.map { it.position }

    /** For the host runs: how many tiles the newest map's visible overlays show. */
    fun shownTiles(): Int = maps.last().overlays.filter { it.visible }.sumOf { o -> synchronized(o.tiles) { o.tiles.values.count { it != null } } }

    val creator: zzf = standIn(zzf::class.java) { name, args ->
        when (name) {
            "zzd" -> 2 // the renderer: LATEST
            "zze" -> cameraUpdates
            "zzf" -> MapFragment(ObjectWrapper.unwrap(args[0] as IObjectWrapper) as Context).delegate
            "zzj" -> bitmapDescriptors
            else -> null
        }
    }

    /** A camera update is the change it makes to the camera. */
    private val cameraUpdates: ICameraUpdateFactoryDelegate = standIn(ICameraUpdateFactoryDelegate::class.java) { name, args ->
        val update: (CameraPosition) -> CameraPosition = when (name) {
            "newCameraPosition" -> { _ -> args[0] as CameraPosition }
            "newLatLng" -> { c -> CameraPosition(args[0] as LatLng, c.zoom, c.tilt, c.bearing) }
            "newLatLngZoom" -> { c -> CameraPosition(args[0] as LatLng, args[1] as Float, c.tilt, c.bearing) }
            "zoomIn" -> { c -> CameraPosition(c.target, c.zoom + 1, c.tilt, c.bearing) }
            "zoomOut" -> { c -> CameraPosition(c.target, c.zoom - 1, c.tilt, c.bearing) }
            "zoomTo" -> { c -> CameraPosition(c.target, args[0] as Float, c.tilt, c.bearing) }
            "zoomBy" -> { c -> CameraPosition(c.target, c.zoom + args[0] as Float, c.tilt, c.bearing) }
            else -> { c -> c }
        }
        ObjectWrapper.wrap(update)
    }

    /** A bitmap descriptor is its bitmap, or the resource id of its image. */
    private val bitmapDescriptors: zzi = standIn(zzi::class.java) { name, args ->
        when (name) {
            "zzg", "zzj" -> ObjectWrapper.wrap(checkNotNull(args[0]))
            else -> ObjectWrapper.wrap(Unit)
        }
    }

    private class MapFragment(context: Context) {
        val map = StandInMap(context).also { maps.add(it) }
        val delegate: IMapFragmentDelegate = standIn(IMapFragmentDelegate::class.java) { name, args ->
            when (name) {
                "onCreateView" -> ObjectWrapper.wrap(map.view)
                "getMap" -> map.delegate
                "isReady" -> true
                "getMapAsync" -> main.post { (args[0] as zzar).zzb(map.delegate) }
                else -> null
            }
        }
    }

    private class Marker(val options: MarkerOptions) {
        val id = "m${++lastId}"
        var position: LatLng = options.position
        var visible = options.isVisible
        var title: String? = options.title
        var icon: Any? = options.icon?.let { ObjectWrapper.unwrap(it.zza()) }
        lateinit var delegate: zzx
    }

    private class Overlay(val map: StandInMap, options: TileOverlayOptions) {
        val id = "t${++lastId}"
        val provider: TileProvider? = options.tileProvider
        @Volatile var visible = options.isVisible
        var transparency = options.transparency
        val tiles = HashMap<Triple<Int, Int, Int>, Bitmap?>()
        val delegate: zzag = standIn(zzag::class.java) { name, args ->
            when (name) {
                "zzg" -> id
                "zzh" -> { synchronized(tiles) { tiles.clear() }; map.loadTiles() }
                "zzi" -> { map.overlays.remove(this); map.view.postInvalidate() }
                "zzl" -> { visible = args[0] as Boolean; map.loadTiles() }
                "zzp" -> visible
                "zzk" -> { transparency = args[0] as Float; map.view.postInvalidate() }
                "zzd" -> transparency
                else -> null
            }
        }
    }

    private class StandInMap(context: Context) {
        private val density = context.resources.displayMetrics.density
        var camera = CameraPosition(LatLng(0.0, 0.0), 2f, 0f, 0f)
        var minZoom = 2f
        var maxZoom = 21f
        val markers = ArrayList<Marker>()
        val overlays = ArrayList<Overlay>()
        private var cameraMoveListener: zzt? = null
        private var markerClickListener: zzat? = null
        private var mapClickListener: zzal? = null
        private val ui = HashMap<String, Boolean>()

        val view: View = object : View(context) {
            private val paint = Paint()

            override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) = loadTiles()

            override fun onDraw(canvas: Canvas) {
                canvas.drawColor(Color.rgb(0xAA, 0xD3, 0xDF))
                paint.color = Color.rgb(0x90, 0xB8, 0xC4)
                paint.alpha = 255
                for ((x, y, z) in visibleTiles()) canvas.drawRect(tileRect(x, y, z).apply { inset(1f, 1f) }, paint)
                for (overlay in overlays.filter { it.visible }) {
                    paint.alpha = ((1 - overlay.transparency) * 255).roundToInt()
                    for (key in visibleTiles()) {
                        val bitmap = synchronized(overlay.tiles) { overlay.tiles[key] } ?: continue
                        canvas.drawBitmap(bitmap, null, tileRect(key.first, key.second, key.third), paint)
                    }
                }
                paint.alpha = 255
                for (marker in markers.filter { it.visible }) {
                    val at = toScreen(marker.position)
                    val icon = marker.icon
                    if (icon is Bitmap) canvas.drawBitmap(icon, at.x - icon.width / 2f, at.y - icon.height.toFloat(), paint)
                    if (icon is Int) context.getDrawable(icon)?.run {
                        setBounds(at.x - intrinsicWidth / 2, at.y - intrinsicHeight, at.x + intrinsicWidth / 2, at.y)
                        draw(canvas)
                    }
                }
            }
        }

        val delegate: IGoogleMapDelegate = standIn(IGoogleMapDelegate::class.java) { name, args ->
            when (name) {
                "getCameraPosition" -> camera
                "moveCamera", "animateCamera", "animateCameraWithCallback", "animateCameraWithDurationAndCallback" -> {
                    @Suppress("UNCHECKED_CAST")
                    val update = ObjectWrapper.unwrap(args[0] as IObjectWrapper) as (CameraPosition) -> CameraPosition
                    val next = update(camera)
                    camera = CameraPosition(next.target, next.zoom.coerceIn(minZoom, maxZoom), next.tilt, next.bearing)
                    view.postInvalidate()
                    loadTiles()
                    cameraMoveListener?.zzb()
                }
                "getMaxZoomLevel" -> maxZoom
                "getMinZoomLevel" -> minZoom
                "setMaxZoomPreference" -> { maxZoom = args[0] as Float }
                "setMinZoomPreference" -> { minZoom = args[0] as Float }
                "resetMinMaxZoomPreference" -> { minZoom = 2f; maxZoom = 21f }
                "getUiSettings" -> uiSettings
                "getProjection" -> projection
                "setOnCameraMoveListener" -> { cameraMoveListener = args[0] as zzt? }
                "setOnMapClickListener" -> { mapClickListener = args[0] as zzal? }
                "setOnMarkerClickListener" -> { markerClickListener = args[0] as zzat? }
                "addMarker" -> Marker(args[0] as MarkerOptions).also { markers.add(it); view.postInvalidate() }.let { marker ->
                    marker.delegate = markerDelegate(marker)
                    marker.delegate
                }
                "addTileOverlay" -> Overlay(this, args[0] as TileOverlayOptions).also { overlays.add(it); loadTiles() }.delegate
                "setMapStyle" -> true
                "clear" -> { markers.clear(); overlays.clear(); view.postInvalidate() }
                "useViewLifecycleWhenInFragment" -> false
                else -> null
            }
        }

        private val uiSettings: IUiSettingsDelegate = standIn(IUiSettingsDelegate::class.java) { name, args ->
            when {
                name.startsWith("set") -> { ui[name.removePrefix("set")] = args[0] as Boolean }
                name.startsWith("is") -> ui[name.removePrefix("is")] ?: true
                else -> null
            }
        }

        private val projection: IProjectionDelegate = standIn(IProjectionDelegate::class.java) { name, args ->
            when (name) {
                "toScreenLocation" -> ObjectWrapper.wrap(toScreen(args[0] as LatLng))
                "fromScreenLocation" -> fromScreen(ObjectWrapper.unwrap(args[0] as IObjectWrapper) as Point)
                "getVisibleRegion" -> {
                    val (w, h) = size()
                    val nearLeft = fromScreen(Point(0, h))
                    val farRight = fromScreen(Point(w, 0))
                    VisibleRegion(nearLeft, fromScreen(Point(w, h)), fromScreen(Point(0, 0)), farRight, LatLngBounds(nearLeft, farRight))
                }
                else -> null
            }
        }

        private fun markerDelegate(marker: Marker): zzx = standIn(zzx::class.java) { name, args ->
            when (name) {
                "zzj" -> marker.id
                "zzi" -> marker.position
                "zzu" -> { marker.position = args[0] as LatLng; view.postInvalidate() }
                "zzG" -> marker.visible
                "zzz" -> { marker.visible = args[0] as Boolean; view.postInvalidate() }
                "zzl" -> marker.title
                "zzy" -> { marker.title = args[0] as String? }
                "zzs" -> { marker.icon = ObjectWrapper.unwrap(args[0] as IObjectWrapper); view.postInvalidate() }
                "zzn" -> { markers.remove(marker); view.postInvalidate() }
                "zzg" -> marker.id.hashCode()
                "zzC" -> args[0] === marker.delegate
                else -> null
            }
        }

        private fun size(): Pair<Int, Int> {
            val metrics = view.resources.displayMetrics
            return if (view.width > 0 && view.height > 0) view.width to view.height else metrics.widthPixels to metrics.heightPixels
        }

        /** The world's size in pixels at zoom. */
        private fun world(zoom: Float) = 256 * density * 2.0.pow(zoom.toDouble())

        private fun worldX(lng: Double) = (lng + 180) / 360
        private fun worldY(lat: Double) = (1 - ln(tan(Math.toRadians(lat)) + 1 / kotlin.math.cos(Math.toRadians(lat))) / PI) / 2

        fun toScreen(at: LatLng): Point {
            val (w, h) = size()
            val world = world(camera.zoom)
            val x = (worldX(at.longitude) - worldX(camera.target.longitude)) * world + w / 2.0
            val y = (worldY(at.latitude) - worldY(camera.target.latitude)) * world + h / 2.0
            return Point(x.roundToInt(), y.roundToInt())
        }

        fun fromScreen(point: Point): LatLng {
            val (w, h) = size()
            val world = world(camera.zoom)
            val x = worldX(camera.target.longitude) + (point.x - w / 2.0) / world
            val y = worldY(camera.target.latitude) + (point.y - h / 2.0) / world
            val lat = Math.toDegrees(atan(kotlin.math.sinh(PI * (1 - 2 * y))))
            return LatLng(lat, x * 360 - 180)
        }

        /** The tiles in view at the camera's whole zoom: (x, y, zoom). */
        fun visibleTiles(): List<Triple<Int, Int, Int>> {
            val z = floor(camera.zoom.toDouble()).toInt().coerceAtLeast(0)
            val (w, h) = size()
            val n = 1 shl z
            val center = Pair(worldX(camera.target.longitude) * n, worldY(camera.target.latitude) * n)
            val tile = world(camera.zoom) / n
            val x0 = floor(center.first - w / 2.0 / tile).toInt()
            val x1 = floor(center.first + w / 2.0 / tile).toInt()
            val y0 = floor(center.second - h / 2.0 / tile).toInt().coerceAtLeast(0)
            val y1 = floor(center.second + h / 2.0 / tile).toInt().coerceAtMost(n - 1)
            return (y0..y1).flatMap { y -> (x0..x1).map { x -> Triple(Math.floorMod(x, n), y, z) } }.distinct()
        }

        fun tileRect(x: Int, y: Int, z: Int): RectF {
            val n = 1 shl z
            val topLeft = toScreen(LatLng(Math.toDegrees(atan(kotlin.math.sinh(PI * (1 - 2.0 * y / n)))), x * 360.0 / n - 180))
            val tile = (world(camera.zoom) / n).toFloat()
            return RectF(topLeft.x.toFloat(), topLeft.y.toFloat(), topLeft.x + tile, topLeft.y + tile)
        }

        /** Asks each visible overlay's provider, on the loader thread, for the tiles in view it has not got yet. */
        fun loadTiles() {
            val wanted = visibleTiles()
            for (overlay in overlays.toList().filter { it.visible && it.provider != null }) {
                loader.post {
                    for (key in wanted) {
                        if (!overlay.visible) return@post
                        if (synchronized(overlay.tiles) { overlay.tiles.containsKey(key) }) continue
                        val tile = checkNotNull(overlay.provider).getTile(key.first, key.second, key.third)
                        if (tile == null) continue
                        val bitmap = tile.data?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                        synchronized(overlay.tiles) { overlay.tiles[key] = bitmap }
                        view.postInvalidate()
                    }
                }
            }
        }
    }

    /** An AIDL interface answered by answer, by method name; what it leaves out answers nothing (0, false, null). */
    @Suppress("UNCHECKED_CAST")
    private fun <T> standIn(type: Class<T>, answer: (String, Array<Any?>) -> Any?): T {
        val binder = Binder()
        return Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, method, args ->
            val a = args ?: emptyArray()
            when (method.name) {
                "asBinder" -> binder
                "equals" -> proxy === a[0]
                "hashCode" -> System.identityHashCode(proxy)
                "toString" -> "${type.simpleName} stand-in"
                else -> answer(method.name, a).takeUnless { it == Unit || method.returnType == Void.TYPE } ?: when (method.returnType) {
                    java.lang.Boolean.TYPE -> false
                    Integer.TYPE -> 0
                    java.lang.Float.TYPE -> 0f
                    else -> null
                }
            }
        } as T
    }
}
