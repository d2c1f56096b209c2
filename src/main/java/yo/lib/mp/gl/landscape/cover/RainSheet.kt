/*
 * Draws a sheet of rain drops as one GL mesh, with each drop's fall computed in the shader from
 * per-vertex speed data. The geometry is not built while rendering. `buildMesh` and
 * `updateUniforms` schedule `updateTask`, whose tick rebuilds the vertex and index arrays only
 * while the sheet is enabled and visible. `updateUniforms` first drops the old arrays so the tick
 * rebuilds them. `doRender` draws only once both arrays exist, passing the shader a running clock
 * scaled by the fall speed and rotating the sheet toward the wind. `doInit` loads the shader,
 * which `doRender` requires.
 */
package yo.lib.mp.gl.landscape.cover

import android.opengl.GLES20
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.sqrt
import kotlin.random.Random
import rs.core.App
import rs.core.CoreConfig
import rs.core.service.CrashReporter
import rs.core.system.DeviceInfo
import rs.core.thread.ScheduledAction
import rs.lib.mp.gl.core.Mesh
import rs.lib.mp.gl.core.GlUtils
import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.MpTexture

class RainSheet(texture: MpTexture) : RainSheetBase(texture) {
    private var vertices: FloatArray? = null
    private var indices: ShortArray? = null
    /**
     * The clock reading from the previous frame, taken from `App.getTime` divided by
     * `CoreConfig.timeScale`.
     */
    private var lastFrameTime: Long = 0
    private var lastSpeed = 0f
    /**
     * Subtracted from time*speed so the shader input has no jump when the speed changes.
     */
    private var phase = 0f
    private var time: Long = 0
    private val updateTask = ScheduledAction({ tick(this) }, "RainSheet")
    private val blendModes = Mesh()

    init {
        // `scale2` is the screen density relative to 160 dpi, for example 2 at 320 dpi. The six
        // attributes give each vertex 2+2+1+1+1+1 = 8 floats: position, texture coordinates, start
        // offset, speed, distance and brightness, which matches the 32 floats written per drop.
        scale2 = DeviceInfo.getDensityDpi() / 160f
        blendModes.getAttributes().add(Pair(2, GlUtils.floatType))
        blendModes.getAttributes().add(Pair(2, GlUtils.floatType))
        blendModes.getAttributes().add(Pair(1, GlUtils.floatType))
        blendModes.getAttributes().add(Pair(1, GlUtils.floatType))
        blendModes.getAttributes().add(Pair(1, GlUtils.floatType))
        blendModes.getAttributes().add(Pair(1, GlUtils.floatType))
    }

    override fun buildMesh() {
        updateTask.schedule()
    }

    override fun updateUniforms() {
        this.vertices = null
        this.indices = null
        updateTask.schedule()
    }

    private fun loadShader() {
        this.shader = renderer.shaderManager.loadShader(renderer, "shaders/rain_sheet.glsl", emptySet())
    }

    private fun buildGeometry() {
        // Returns while there is no diagonal, or when both arrays already exist. `updateUniforms`
        // nulls the arrays to force a rebuild.
        if (diagonal == 0 || vertices != null && indices != null) return
        val width = diagonal.toFloat()
        val height = diagonal.toFloat()
        val depth = 3f
        // The sheet is a diagonal-by-diagonal square with depth 3. Example: diagonal 1000,
        // intensity 1 and scale2 2 give ceil(1000*1000*0.001*3*2*1) = 6000, divided by 4, so 1500
        // drops.
        var count = (ceil((width * height * 0.001f * depth * 2 * intensity).toDouble()) / (scale2 * scale2)).toInt()
        // Counts above 50000 are reported together with their inputs and then capped.
        if (count > 50000) {
            CrashReporter.setFloat("width", width)
            CrashReporter.setFloat("height", height)
            CrashReporter.setFloat("myDpiScale", scale2)
            CrashReporter.setFloat("myDensity", intensity)
            CrashReporter.setInt("n", count)
            CrashReporter.recordException(IllegalStateException("Too many rain particles"))
            count = 50000
        }
        // 16-bit indices address at most 65536 vertices, four per drop.
        count = minOf(count, 65536 / 4)
        // Each drop is a 5 by 70 quad scaled by density and divided by the depth. With scale2 2
        // that is about 3.33 by 46.67.
        val dropWidth = 5 * scale2 / depth
        val dropHeight = 70 * scale2 / depth
        val point2 = Point2(-dropWidth / 2f, 0.0f)
        val point3 = Point2(dropWidth / 2f, 0.0f)
        val point4 = Point2(-dropWidth / 2f, dropHeight)
        val point5 = Point2(dropWidth / 2f, dropHeight)
        val textureScale = 1f
        val pixelWidth = (dropWidth * textureScale).toInt()
        // The share of the texture's width each drop samples: the drop's pixel width divided by
        // `roundUpToPowerOfTwo` of it.
        val uSize = pixelWidth.toFloat() / RainSheetBase.roundUpToPowerOfTwo(pixelWidth) / textureScale
        val floatCount = count * 32
        try {
            val vertices = FloatArray(floatCount)
            var offset = 0
            for (i in 0 until count) {
                val speedSeed = Random.nextFloat()
                val u0 = uSize * 0.0f
                val u1 = u0 + uSize
                val x = Random.nextFloat() * width - width / 2.0f
                // A drop travels the sheet height plus its own length.
                val distance = height + dropHeight
                val startOffset = Random.nextFloat()
                // The rate is (2 to 4)/(1000*distance). For example, seed 0.5 and distance 1000
                // give 3/1,000,000.
                val speed = 1.0f / (1000 * distance / (speedSeed * 2.0f + 2.0f))
                val brightness = (Random.nextFloat() * 0.25 + 0.75).toFloat()
                // The four vertices are the pairs at y = 0 and at y = dropHeight. All four share
                // x, start offset, speed and distance, so the quad moves as one piece.
                vertices[offset] = x + point2.values()[0]
                vertices[offset + 1] = point2.values()[1] + 0.0f
                vertices[offset + 2] = u0
                vertices[offset + 3] = 0.0f
                vertices[offset + 4] = startOffset
                vertices[offset + 5] = speed
                vertices[offset + 6] = distance
                // The upper vertices get half the brightness
                val halfBrightness = 0.5f * brightness
                vertices[offset + 7] = halfBrightness
                vertices[offset + 8] = x + point3.values()[0]
                vertices[offset + 9] = point3.values()[1] + 0.0f
                vertices[offset + 10] = u1
                vertices[offset + 11] = 0.0f
                vertices[offset + 12] = startOffset
                vertices[offset + 13] = speed
                vertices[offset + 14] = distance
                vertices[offset + 15] = halfBrightness
                vertices[offset + 16] = x + point4.values()[0]
                vertices[offset + 17] = point4.values()[1] + 0.0f
                vertices[offset + 18] = u0
                vertices[offset + 19] = 1.0f
                vertices[offset + 20] = startOffset
                vertices[offset + 21] = speed
                vertices[offset + 22] = distance
                vertices[offset + 23] = brightness
                vertices[offset + 24] = x + point5.values()[0]
                vertices[offset + 25] = point5.values()[1] + 0.0f
                vertices[offset + 26] = u1
                vertices[offset + 27] = 1.0f
                vertices[offset + 28] = startOffset
                vertices[offset + 29] = speed
                vertices[offset + 30] = distance
                vertices[offset + 31] = brightness
                offset += 32
            }
            // Two triangles per quad: (v, v+1, v+2) and (v+1, v+3, v+2).
            val indices = ShortArray(count * 6)
            var index = 0
            var vertex = 0
            for (i in 0 until count) {
                indices[index] = vertex.toShort()
                val second = (vertex + 1).toShort()
                indices[index + 1] = second
                val third = (vertex + 2).toShort()
                indices[index + 2] = third
                indices[index + 3] = second
                indices[index + 4] = (vertex + 3).toShort()
                indices[index + 5] = third
                index += 6
                vertex += 4
            }
            this.indices = indices
            this.vertices = vertices
        } catch (e: Exception) {
            CrashReporter.setLong("n", count.toLong())
            throw e
        }
    }

    override fun doDispose() {
        // The mesh is disposed only when GL was initialized. Cancelling and resetting `updateTask`
        // keeps a pending tick from rebuilding geometry after disposal.
        if (isGlInitialized) {
            blendModes.dispose()
        }
        isEnabled = false
        updateTask.cancel()
        updateTask.reset()
        super.doDispose()
    }

    override fun doInit() {
        lastFrameTime = (App.getTime().toDouble() / CoreConfig.timeScale).toLong()
        loadShader()
        updateUniforms()
    }

    override fun doRender(transform: FloatArray) {
        // Nothing is drawn until a tick has built both arrays and the texture exists on the GPU.
        if (!isVisible) return
        val vertices = this.vertices
        if (vertices != null) {
            val indices = this.indices
            if (indices != null) {
                if (!texture.isGlCreated) return
                texture.bindToUnit(0)
                val shader = this.shader ?: throw IllegalStateException("Required value was null.")
                shader.bind()
                shader.setUniformMatrix("uMVMatrix", transform, 1)
                GLES20.glEnable(3042)
                GLES20.glBlendFunc(770, 771)
                val depth = 3f
                // Wind sets the horizontal speed and the vertical speed is fixed. The sheet is
                // rotated to the angle of that velocity; for example, windSpeed 0 gives rotation 0
                // and speed equal to speedY.
                val speedX = windSpeed * 70.0f * scale2 / depth
                val speedY = scale2 * 910.0f / depth
                val speed = sqrt(speedX * speedX + speedY * speedY)
                this.rotation = atan2(-speedX.toDouble(), speedY.toDouble()).toFloat()
                var now = (App.getTime().toDouble() / CoreConfig.timeScale).toLong()
                // While paused the clock is held, so delta is 0 and the drops do not advance.
                if (!isPlay) {
                    now = lastFrameTime
                }
                val delta = (now - lastFrameTime).toInt()
                lastFrameTime = now
                if (time < 0L) {
                    time = 0L
                }
                time += delta.toLong()
                if (time > 268435455L) {
                    time = 0L
                }
                val lastSpeed = this.lastSpeed
                // Example: at time 1000, a speed change from 2 to 3 adds 1000 to phase, so uData
                // stays 2000 across the change when phase started at 0.
                if (lastSpeed != speed) {
                    this.lastSpeed = speed
                    // Keep the rain position continuous when the speed changes
                    phase += this.time * (speed - lastSpeed)
                }
                shader.setUniform1f("uData", this.time * speed - phase)
                shader.setUniform1f("uAlpha", alpha)
                blendModes.draw(vertices, indices, 4)
            }
        }
    }

    companion object {
        /**
         * Runs from `updateTask`. A disabled or hidden sheet skips the build and leaves the arrays
         * as they are.
         */
        private fun tick(sheet: RainSheet) {
            if (sheet.isEnabled && sheet.isVisible) {
                sheet.buildGeometry()
            }
        }
    }
}
