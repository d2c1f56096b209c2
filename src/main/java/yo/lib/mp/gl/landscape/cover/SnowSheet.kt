/*
 * Renders falling snow as one mesh of flake quads drawn with the snow_sheet shader. The mesh is
 * built on the CPU from the diagonal, intensity and screen density. Each vertex carries its
 * flake's phase, speed and travel distance. SnowSheetBase invalidations call releaseBuffers, which
 * drops the arrays and schedules update. Update rebuilds the mesh once the sheet is enabled and
 * visible. Each render derives a fall angle and speed from the wind scale and advances time only
 * while playing. It passes speed times elapsed time, minus a correction offset, to the shader as
 * uConstant.
 */
package yo.lib.mp.gl.landscape.cover

import android.opengl.GLES20
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.sqrt
import kotlin.random.Random
import rs.core.App
import rs.core.CoreConfig
import rs.core.system.DeviceInfo
import rs.core.thread.ScheduledAction
import rs.lib.mp.gl.core.GlUtils
import rs.lib.mp.gl.core.Mesh
import rs.lib.mp.pixi.MpTexture

class SnowSheet(texture: MpTexture) : SnowSheetBase(texture) {
    /**
     * Accumulated time in TIME_DELTA units, counted only while playing.
     */
    private var elapsedTime = 0L
    /**
     * Correction that keeps uConstant continuous when the speed changes.
     */
    private var phaseOffset = 0f
    private var lastWindFactor = 0f
    private val mesh: Mesh = Mesh()
    private var vertices: FloatArray? = null
    private var indices: ShortArray? = null
    private var scale2 = 1f
    /**
     * Screen dpi divided by 160. For example, 320 dpi gives 2.
     */
    private var density = 1f
    private var visibleFlag = super.isVisible
    private val updateTask = ScheduledAction({ update() }, "SnowSheet")
    private var lastTime = 0L

    init {
        lastTime = (App.getTimer().toDouble() / CoreConfig.TIME_DELTA).toLong()
        density = DeviceInfo.getDensityDpi().toFloat() / 160
        // The attribute sizes 2, 2 and 3 add up to the 7 floats written per vertex below.
        mesh.attributes.add(Pair(2, GlUtils.floatType))
        mesh.attributes.add(Pair(2, GlUtils.floatType))
        mesh.attributes.add(Pair(3, GlUtils.floatType))
    }

    private fun loadShader() {
        shader = renderer.shaderManager.loadShader(renderer, "shaders/snow_sheet.glsl", emptySet())
    }

    private fun buildMesh() {
        // Returns while there is no size yet, or when both arrays already exist.
        if (diagonal == 0 || vertices != null && indices != null) return
        val meshWidth = diagonal.toFloat() * 1f
        val meshHeight = diagonal.toFloat() * 1f
        val dropsMinSizeDp = 2f
        // Flake count grows with area and intensity and is divided by density squared. For
        // diagonal 1000, intensity 1 and density 2 that is 1000*1000*0.005/4 = 1250. Intensity 0
        // gives an empty mesh. The count is capped so that its 4 vertices per flake stay within
        // 16-bit indices.
        val dropsCount = ceil((meshWidth * meshHeight * 0.005 * intensity / (density * density))).toInt().coerceAtMost(65536 / 4)
        // Each flake is a quad of 4 vertices: x, y, u, v, phase, speed, distance
        val vertices = FloatArray(dropsCount * 7 * 4)
        var index = 0
        for (i in 0 until dropsCount) {
            // This single random value sets the flake's texture row, its size and its speed
            // together.
            val r = Random.nextFloat()
            val rowsCount = 16f
            // Picks one of 16 texture slices. For r = 0.53: floor(8.48)/16 = 0.5, so u runs from
            // 0.5 to 0.5625.
            val row = floor(r * rowsCount) / rowsCount
            val col = row + (1f / rowsCount)
            // Since ceil(8.0) is 8, size = 2 + 6 × (0.25 + 0.75r) × density × scale2. At density 1
            // this ranges from 3.5 (r = 0) up to 8.
            val baseDropSize = dropsMinSizeDp + (ceil(8.0) - dropsMinSizeDp).toFloat() * (0.25f + 0.75f * r) * density * scale2
            val distance = meshHeight + baseDropSize
            // Speed is (0.1 + 0.7r) / (1000 × distance), so larger flakes, with larger r, also
            // fall faster.
            val speed = 1f / (1000f * distance / (0.1f + 0.7f * r))
            val phase = Random.nextFloat()
            // Flakes are spread across the mesh width centered on 0, and all start at y = 0.
            val xMesh = Random.nextFloat() * meshWidth - meshWidth / 2f
            var x1 = xMesh
            var x2 = xMesh + baseDropSize
            val yMesh = 0f
            var y1 = yMesh
            var y2 = yMesh + baseDropSize

            vertices[index++] = x1
            vertices[index++] = y1
            vertices[index++] = row
            vertices[index++] = 0f
            vertices[index++] = phase
            vertices[index++] = speed
            vertices[index++] = distance

            vertices[index++] = x2
            vertices[index++] = y1
            vertices[index++] = col
            vertices[index++] = 0f
            vertices[index++] = phase
            vertices[index++] = speed
            vertices[index++] = distance

            vertices[index++] = x1
            vertices[index++] = y2
            vertices[index++] = row
            vertices[index++] = 1f
            vertices[index++] = phase
            vertices[index++] = speed
            vertices[index++] = distance

            vertices[index++] = x2
            vertices[index++] = y2
            vertices[index++] = col
            vertices[index++] = 1f
            vertices[index++] = phase
            vertices[index++] = speed
            vertices[index++] = distance
        }
        // Each quad becomes two triangles: (0,1,2) and (1,3,2). The flake cap keeps the top index
        // at 65535, which wraps to a negative Short but keeps the same 16 bits.
        val indices = ShortArray(dropsCount * 6)
        index = 0
        var short = 0.toShort()
        for (i in 0 until dropsCount) {
            indices[index++] = short
            indices[index++] = (short + 1).toShort()
            indices[index++] = (short + 2).toShort()

            indices[index++] = (short + 1).toShort()
            indices[index++] = (short + 3).toShort()
            indices[index++] = (short + 2).toShort()

            short = (short + 4).toShort()
        }
        this.indices = indices
        this.vertices = vertices
    }

    private fun update() {
        // Rebuilds only while enabled and visible. Becoming visible later invalidates again and
        // reschedules this.
        if (!this.isEnabled || !this.isVisible) return
        buildMesh()
    }

    override fun doDispose() {
        if (this.isGlInitialized) {
            mesh.dispose()
        }
        // Disabling and cancelling the task stops any pending rebuild after disposal.
        this.isEnabled = false
        updateTask.cancel()
        updateTask.reset()
        super.doDispose()
    }

    override fun doInit() {
        loadShader()
        // Invalidates after the shader loads so the scheduled update builds the first mesh.
        invalidate()
    }

    override fun doRender(transform: FloatArray) {
        val vertices = vertices
        val indices = indices
        // Nothing is drawn between releaseBuffers and the next rebuild.
        if (vertices == null || indices == null) return
        if (!texture.isGlCreated) return
        texture.bindToUnit(0)
        val shader = checkNotNull(this.shader)

        shader.bind()
        shader.setUniformMatrix("uMVMatrix", transform, 1)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        // Tilt the falling direction according to the wind
        val ay = scale * 40 * density
        val by = 32 * 3.5f * density
        val windSpeed = sqrt(ay * ay + by * by)
        // When scale is 0, the rotation is 0 and the speed is 112 × density. For scale 5 at
        // density 1: ay = 200, by = 112, speed ≈ 229.2 and rotation ≈ -1.06 rad.
        rotation = atan2(-ay.toDouble(), by.toDouble()).toFloat()

        var currentTime = (App.getTimer().toDouble() / CoreConfig.TIME_DELTA).toLong()
        // While paused, delta is 0, so the flakes hold still.
        if (!this.isPlay) currentTime = lastTime
        val delta = (currentTime - lastTime).toInt()
        lastTime = currentTime

        elapsedTime += delta
        if (lastWindFactor != windSpeed) {
            // Keep the flakes in place when the speed changes
            val lastFactor = lastWindFactor
            lastWindFactor = windSpeed
            // Example: elapsedTime is 1000 and the speed goes from 100 to 120. The offset grows by
            // 20000, and 120 × 1000 - 20000 equals the previous 100 × 1000.
            phaseOffset += elapsedTime * (lastWindFactor - lastFactor)
        }

        shader.setUniform1f("uConstant", windSpeed * elapsedTime - phaseOffset)

        // All four channels are sent, including alpha.
        shader.setUniform("uColor", floatArrayOf(color4[0], color4[1], color4[2], color4[3]), 1)

        mesh.draw(vertices, indices, 4)
    }

    /**
     * Drops the arrays so rendering pauses until the scheduled update rebuilds the mesh.
     */
    override fun releaseBuffers() {
        vertices = null
        indices = null
        updateTask.schedule()
    }

    override var isVisible: Boolean
        get() = super.isVisible
        set(visible) {
            if (visibleFlag == visible) return
            visibleFlag = visible
            super.isVisible = visible
            // Becoming visible drops any old geometry and schedules a rebuild.
            if (visible) {
                invalidate()
            }
        }
}
