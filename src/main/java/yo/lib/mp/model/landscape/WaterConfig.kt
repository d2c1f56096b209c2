package yo.lib.mp.model.landscape

import kotlin.math.atan
import kotlin.math.tan
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import rs.core.json.JsonUtil
import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.Rect2

/**
 * The water a photo landscape shows (its view manifest's "water"): what kind of water, how it
 * flows, its waves and reflections, and the camera over it. Every value comes from the manifest;
 * the manifest's "ice" holds the values that the frozen water takes instead.
 */
class WaterConfig {
    enum class Type { OCEAN, NEAR, FAR }

    enum class FlowDirectionType { WIND, FIXED, SEMICIRCLE }

    var type = Type.FAR
    var flowDirectionType = FlowDirectionType.WIND
    var flowDirection = Point2(1f, 0f)

    /** The texture of the ripples, a path under the water folder. */
    var normals: String? = null
    var color = 0
    var macros: MutableList<String> = ArrayList()
    var allowFoam = false
    var allowInteractive = false

    /**
     * The bounds of the water in its mask picture, as fractions (0..1) of the picture's width and
     * height; null until the mask is read.
     */
    var maskRect: Rect2? = null

    /** The picture's row of the water's horizon, and how far below it reflections start. */
    var horizonLevel = 0f
    var reflectionShift = 0f

    // the camera over the water: height, pitch (radians), offset of the view, focal length
    var camY = 1f
    var angleX = 0f
    var biasY = 0f
    var dirZ = 1f
    /** The picture's vertical field of view in degrees, 0 when unknown. */
    var fov = 0f
    var unitsToMeters = 1f

    var waveFrequency = 1f
    var waveHeight = 0f
    var lfWaveFrequency = 0f
    var lfWaveHeight = 0f
    var lfWaveChoppy = 0f
    var windSpeed = 0f
    var lfWindSpeed = 0f
    var waterSpeed = 0f
    var waterSpeedLf = 0f
    var opacity = 1f
    var fresnelF0 = 0f
    var reflectionPercent = 0f
    var lengthyReflections = 0f
    var smoothReflections = 0f
    var smoothReflectionsMax = 0f

    private var json: JsonObject = JsonObject(emptyMap())

    fun readJson(json: JsonObject) {
        this.json = json
        JsonUtil.getString(json, "type")?.let { type = Type.valueOf(it.uppercase()) }
        JsonUtil.getString(json, "flowDirectionType")?.let { flowDirectionType = FlowDirectionType.valueOf(it.uppercase()) }
        flowDirection = Point2(JsonUtil.getFloat(json, "flowDirectionX", flowDirection.x), JsonUtil.getFloat(json, "flowDirectionY", flowDirection.y))
        normals = JsonUtil.getString(json, "normals") ?: normals
        JsonUtil.getString(json, "color")?.let { color = it.removePrefix("#").toLong(16).toInt() }
        JsonUtil.getArray(json, "macros")?.let { a -> macros = a.mapTo(ArrayList()) { (it as JsonPrimitive).content } }
        allowFoam = JsonUtil.getBoolean(json, "allowFoam", allowFoam)
        allowInteractive = JsonUtil.getBoolean(json, "allowInteractive", allowInteractive)
        readValues(json)
    }

    private fun readValues(json: JsonObject) {
        fun f(key: String, v: Float) = JsonUtil.getFloat(json, key, v)
        horizonLevel = f("horizonLevel", horizonLevel)
        reflectionShift = f("reflectionShift", reflectionShift)
        camY = f("camY", camY)
        angleX = f("angleX", angleX)
        biasY = f("biasY", biasY)
        dirZ = f("dirZ", dirZ)
        fov = f("fov", fov)
        unitsToMeters = f("unitsToMeters", unitsToMeters)
        waveFrequency = f("waveFrequency", waveFrequency)
        waveHeight = f("waveHeight", waveHeight)
        lfWaveFrequency = f("lfWaveFrequency", lfWaveFrequency)
        lfWaveHeight = f("lfWaveHeight", lfWaveHeight)
        lfWaveChoppy = f("lfWaveChoppy", lfWaveChoppy)
        windSpeed = f("windSpeed", windSpeed)
        lfWindSpeed = f("lfWindSpeed", lfWindSpeed)
        waterSpeed = f("waterSpeed", waterSpeed)
        waterSpeedLf = f("waterSpeedLf", waterSpeedLf)
        opacity = f("opacity", opacity)
        fresnelF0 = f("fresnelF0", fresnelF0)
        reflectionPercent = f("reflectionPercent", reflectionPercent)
        lengthyReflections = f("lengthyReflections", lengthyReflections)
        smoothReflections = f("smoothReflections", smoothReflections)
        smoothReflectionsMax = f("smoothReflectionsMax", smoothReflectionsMax)
    }

    fun toJson(): JsonObject = json

    /**
     * The frozen water: the manifest's "ice" values over this config's.
     */
    fun setIceParameters() {
        JsonUtil.getObject(json, "ice")?.let { readValues(it) }
    }

    /**
     * Aims the camera so that the horizon falls on its row of a picture [size] pixels high: the
     * focal length (dirZ, in half picture heights) from the field of view, then the pitch (angleX)
     * that lifts the view centre to the horizon. Without a field of view the manifest's own values
     * stay.
     */
    fun computeProjection(size: Int) {
        if (fov <= 0f || size <= 0) return
        dirZ = (1.0 / tan(Math.toRadians(fov / 2.0))).toFloat()
        val horizonY = 1f - 2f * horizonLevel / size
        angleX = atan(horizonY / dirZ)
    }

    fun clone(): WaterConfig {
        val c = WaterConfig()
        c.readJson(json)
        c.flowDirection = flowDirection.copy()
        c.macros = macros.toMutableList()
        c.camY = camY
        c.angleX = angleX
        c.biasY = biasY
        c.dirZ = dirZ
        c.maskRect = maskRect
        c.horizonLevel = horizonLevel
        c.reflectionShift = reflectionShift
        c.fov = fov
        c.unitsToMeters = unitsToMeters
        c.waveFrequency = waveFrequency
        c.waveHeight = waveHeight
        c.lfWaveFrequency = lfWaveFrequency
        c.lfWaveHeight = lfWaveHeight
        c.lfWaveChoppy = lfWaveChoppy
        c.windSpeed = windSpeed
        c.lfWindSpeed = lfWindSpeed
        c.waterSpeed = waterSpeed
        c.waterSpeedLf = waterSpeedLf
        c.opacity = opacity
        c.fresnelF0 = fresnelF0
        c.reflectionPercent = reflectionPercent
        c.lengthyReflections = lengthyReflections
        c.smoothReflections = smoothReflections
        c.smoothReflectionsMax = smoothReflectionsMax
        return c
    }
}
