/*
 * Simulates ripples on a square grid with GPU passes. Each update runs a liquid pass that reads
 * one of two ping-pong textures and writes the other, then a normals pass that turns that fresh
 * state into the texture exposed as normalsData. In TOUCH mode, addPoint, updatePoint and
 * removePoint track touches, updatePoint maps screen points onto the water, and update feeds two
 * points per frame through nextActivePoint. init must run first, and bind frees what init created.
 */
package yo.lib.mp.gl.landscape.parts.water.real

import kotlin.math.min
import kotlin.math.sqrt
import rs.core.CoreConfig
import rs.lib.mp.gl.core.FrameBuffer
import rs.lib.mp.gl.core.QuadBatch
import rs.lib.mp.gl.core.Shader2
import rs.lib.mp.math.MathUtil
import rs.lib.mp.math.Point2
import rs.lib.mp.math.Vec3
import rs.lib.mp.math.Vec4
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.StageRenderer

class InteractiveRipple {
    private lateinit var renderer: StageRenderer
    private lateinit var fbo: FrameBuffer
    private lateinit var interactiveShaders: Array<Shader2>
    private lateinit var interactiveData: Array<MpTexture>
    private var frameCount = 0
    private var clampToBounds = false
    private val tracker = QuadBatch()
    private var resolution = 256
    var clearValue = -100f
    var scale = 1f
    var intensity = 1f
    var decay = 0.98f
    var offset = Point2(0f)
    private lateinit var type: RippleType

    fun init(
        renderer: StageRenderer,
        fbo: FrameBuffer,
        resolution: Int,
        clampToBounds: Boolean,
        type: RippleType
    ) {
        this.renderer = renderer
        this.fbo = fbo
        this.resolution = resolution
        this.clampToBounds = clampToBounds
        this.type = type
        // Each shader is loaded with a single macro chosen by the ripple type.
        val macros = setOf(if (type == RippleType.TOUCH) "TOUCH" else "RAIN")
        interactiveShaders = arrayOf(
            renderer.glState.loadShader(renderer, "shaders/water/interactive_spring.glsl", macros),
            renderer.glState.loadShader(renderer, "shaders/water/interactive_liquid.glsl", macros),
            renderer.glState.loadShader(renderer, "shaders/water/interactive_normals.glsl", macros)
        )
        // The wrap flag follows clampToBounds, in step with mapToWater, which rejects out-of-range
        // points when clamping and wraps them with mod otherwise.
        val wrapMode = if (clampToBounds) 0 else 32
        val commonFlags = 2
        interactiveData = arrayOf(
            MpTexture("ripple1", renderer.textureManager, resolution, resolution, 2, wrapMode or commonFlags, 1),
            MpTexture("ripple2", renderer.textureManager, resolution, resolution, 2, wrapMode or commonFlags, 1),
            MpTexture(
                "ripple3",
                renderer.textureManager,
                resolution,
                resolution,
                4,
                wrapMode or 16,
                0
            )
        )
    }

    val normalsData: MpTexture
        get() = interactiveData[2]

    /**
     * Ids come from a counter and are never reused. A new point holds -100 in all four slots,
     * which updatePoint treats as not yet placed.
     */
    fun addPoint(): Int {
        val result = nextId to Vec4(-100f)
        points[result.first] = result.second
        nextId++
        return result.first
    }

    fun removePoint(id: Int) {
        points.remove(id)
    }

    fun updatePoint(water: WaterLayer, p: Point2, id: Int) {
        if (id < 0 || !points.containsKey(id) || !water.isInitialized) return
        val mapped = mapToWater(water, p)
        val point = points[id]!!
        // On first placement, previous xy copies current xy but y is pushed 2/resolution further
        // (0.0078125 at 256, two texels), so nextActivePoint sees the point as moved.
        if (point == Vec4(-100f)) {
            point.data[0] = mapped.data[0]
            point.data[1] = mapped.data[1]
            point.data[2] = mapped.data[0]
            point.data[3] = mapped.data[1]
            point.data[3] += 2f / resolution
        } else {
            point.data[0] = mapped.data[0]
            point.data[1] = mapped.data[1]
        }
    }

    /**
     * Tilts a downward ray (z from params2[0]) by water.rot, normalizes it and combines it with
     * origin (0, params[0], -3) into t. The result's v is 1 plus scale times t, and its u is
     * always 0.5.
     */
    fun getHorizonUv(water: WaterLayer): Point2 {
        val ray = Vec3(0f, -1f, water.params2[0])
        val m1 = Point2(ray.data[1], ray.data[2]).rotate(water.rot)
        ray.data[1] = m1.array()[0]
        ray.data[2] = m1.array()[1]
        val orig = Vec3(0f, water.params[0], -3f)
        ray.normalize()
        val t = orig.data[2] - ray.data[2] * (orig.data[1] / ray.data[1])
        return Point2(0.5f, 1f + scale * t)
    }

    fun update(dt: Float, windWaves: Float, raining: Boolean) {
        // When not raining, only the call with frameCount 0 runs, giving the initializing pass
        // with is_init 1.
        if (!raining && frameCount > 0) return
        // Frame 0 reads texture 0 and writes 1, and frame 1 reads 1 and writes 0.
        val curr = frameCount % 2
        val next = (frameCount + 1) % 2
        // With intensity 1, dt 1/120 gives 0.667 and normalTime 0.816, while dt 1/60 gives 1.33,
        // which is clamped to 1.
        val liquidTime = min(80f * dt * intensity, 1f)
        val normalTime = sqrt(liquidTime)
        fbo.resize2(resolution, resolution)

        // liquid shader
        interactiveShaders[1].bind()
        interactiveShaders[1].setUniform(
            "params0",
            floatArrayOf(resolution.toFloat(), resolution.toFloat(), windWaves, clearValue),
            1
        )
        if (type == RippleType.TOUCH) {
            if (points.isNotEmpty()) {
                val tp1 = nextActivePoint()
                // Scales [0,1] coordinates to texels: (0.5, 0.5, 0.5, 0.5078) at resolution 256
                // becomes (128, 128, 128, 130).
                val v1 = Vec4(resolution.toFloat())
                val res1 = Vec4(
                    tp1.data[0] * v1.data[0],
                    tp1.data[1] * v1.data[1],
                    tp1.data[2] * v1.data[2],
                    tp1.data[3] * v1.data[3]
                )

                val tp2 = nextActivePoint()
                val v2 = Vec4(resolution.toFloat())
                val res2 = Vec4(
                    tp2.data[0] * v2.data[0],
                    tp2.data[1] * v2.data[1],
                    tp2.data[2] * v2.data[2],
                    tp2.data[3] * v2.data[3]
                )
                interactiveShaders[1].setUniform("touch0", res1.data, 1)
                interactiveShaders[1].setUniform("touch1", res2.data, 1)
            } else {
                val v = Vec4(-100f)
                interactiveShaders[1].setUniform("touch0", v.data, 1)
                interactiveShaders[1].setUniform("touch1", v.data, 1)
            }
        }
        interactiveShaders[1].setUniform("dt", floatArrayOf(liquidTime, normalTime, decay, 0f), 1)
        interactiveShaders[1].setUniformInt("is_init", if (frameCount == 0) 1 else 0)
        fbo.bind()
        fbo.attachTexture(0, interactiveData[next], true)
        if (CoreConfig.debug) fbo.checkStatus("InteractiveRipple.update() liquid")
        interactiveData[curr].bindToUnit(0)
        tracker.drawQuad(rs.lib.mp.pixi.Rect2(-1f, -1f, 2f, 2f), rs.lib.mp.pixi.Rect2(0f, 0f, 1f, 1f))
        fbo.unbind()

        // normals shader
        interactiveShaders[2].bind()
        interactiveShaders[2].setUniform(
            "resolution",
            floatArrayOf(resolution.toFloat(), resolution.toFloat()),
            1
        )
        fbo.bind()
        fbo.attachTexture(0, interactiveData[2], true)
        if (CoreConfig.debug) fbo.checkStatus("InteractiveRipple.update() normals")
        // The normals pass reads the state just written, on unit 1, and writes texture 2.
        interactiveData[next].bindToUnit(1)
        tracker.drawQuad(rs.lib.mp.pixi.Rect2(-1f, -1f, 2f, 2f), rs.lib.mp.pixi.Rect2(0f, 0f, 1f, 1f))
        fbo.unbind()
        interactiveData[2].markMipmapsDirty()
        frameCount++
    }

    // Releases the shaders and the GL textures.
    fun bind() {
        tracker.flush()
        renderer.glState.releaseShader(interactiveShaders[0])
        renderer.glState.releaseShader(interactiveShaders[1])
        renderer.glState.releaseShader(interactiveShaders[2])
        interactiveData[0].deleteGlTexture()
        interactiveData[1].deleteGlTexture()
        interactiveData[2].deleteGlTexture()
    }

    /**
     * Maps [0,1] to [-1,1], stretches x by half of water.resolution's third component, flips y,
     * uses params2[0] as z and rotates y and z by water.rot. After normalizing, a positive t
     * returns the -100 sentinel. Otherwise origin xz plus ray xz times t, scaled by -scale and
     * shifted by offset, is rejected outside [0,1] when clamping, or wrapped into [0,1).
     */
    private fun mapToWater(water: WaterLayer, point: Point2): Point2 {
        val coords = Point2(point.data[0] * 2f - 1f, point.data[1] * 2f - 1f)
        coords.data[0] *= water.resolution.data[2] * 0.5f
        val cameraSpace = Vec3(coords.data[0], -coords.data[1], water.params2[0])
        val rot = Point2(
            cameraSpace.data[1],
            cameraSpace.data[2]
        ).rotate(water.rot)
        cameraSpace.data[1] = rot.array()[0]
        cameraSpace.data[2] = rot.array()[1]

        val origin = Vec3(0f, water.params[0], -3f)
        cameraSpace.normalize()
        val t = origin.data[1] / cameraSpace.data[1]
        if (t > 0f) return Point2(-100f)
        val worldSpacePos = Point2(origin.data[0], origin.data[2]).plus(
            Point2(
                cameraSpace.data[0],
                cameraSpace.data[2]
            ).times(t)
        ).times(-scale)
        worldSpacePos.data[0] -= offset.data[0] - 1f
        worldSpacePos.data[1] += offset.data[1]
        return if (clampToBounds) {
            if (worldSpacePos.data[0] < 0f || worldSpacePos.data[0] > 1f
                || worldSpacePos.data[1] < 0f || worldSpacePos.data[1] > 1f
            ) {
                Point2(-100f)
            } else {
                worldSpacePos
            }
        } else {
            worldSpacePos.data[0] = MathUtil.mod(worldSpacePos.data[0], 1f)
            worldSpacePos.data[1] = MathUtil.mod(worldSpacePos.data[1], 1f)
            worldSpacePos
        }
    }

    /**
     * Holds the insertion-order position of the last point returned, or -1 if none was active. The
     * map from mutableMapOf keeps insertion order.
     */
    private var currentIndex = 0
    private var nextId = 0
    private val points = mutableMapOf<Int, Vec4>()
    /**
     * A point is active when its current xy differs from its previous xy. The search starts one
     * past the last hit and wraps around. points must be non-empty, which update checks.
     */
    private fun nextActivePoint(): Vec4 {
        var result = Vec4(-100f)
        var index = -1
        currentIndex = (currentIndex + 1) % points.size
        // check subsequent points
        for ((i, point) in points.values.withIndex()) {
            if (i < currentIndex) continue
            if (Point2(point.data[0], point.data[1]) != Point2(point.data[2], point.data[3])) {
                result = point
                index = i
                break
            }
        }
        // if no active point is found, check for preceding points
        if (index == -1) {
            for ((i, point) in points.values.withIndex()) {
                if (i >= currentIndex) break
                if (Point2(point.data[0], point.data[1]) != Point2(point.data[2], point.data[3])) {
                    result = point
                    index = i
                    break
                }
            }
        }
        // Returns a copy holding the old previous xy, then sets the stored previous xy to current,
        // so each movement is sent once. If nothing is active, the sentinel comes back and the
        // next search starts at 0.
        val pastArr = result.copy()
        currentIndex = index
        result.data[2] = Point2(result.data[0], result.data[1]).data[0]
        result.data[3] = Point2(result.data[0], result.data[1]).data[1]
        return pastArr
    }

    companion object {
    }

    enum class RippleType {
        RAIN, TOUCH
    }
}
