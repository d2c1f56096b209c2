/*
 * Draws a field of small animated wave sprites across a perspective trapezoid in one OpenGL draw
 * call. Changing a geometry property marks the sheet dirty, clears its arrays and schedules
 * validate. validate rebuilds random vertex and index arrays, but only while the sheet is enabled
 * and visible. doRender draws nothing until those arrays, the texture and the shader are ready.
 * The shader animates each wave from a looped clock and a per-wave time offset, and updateColor
 * copies baseColor into the uColor uniform.
 */
package yo.lib.mp.gl.landscape.parts.water.animated

import android.opengl.GLES20
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.random.Random
import rs.core.App
import rs.core.CoreConfig
import rs.core.severe
import rs.core.thread.ScheduledAction
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.gl.core.GlUtils
import rs.lib.mp.gl.core.Mesh
import rs.lib.mp.pixi.GlDisplayObject
import rs.lib.mp.pixi.MpTexture

class WaveSheet(texture: MpTexture) : GlDisplayObject() {
    private val texture: MpTexture = texture
    private val validator = ScheduledAction(::validate, "WaveSheet")
    private val buffer = Mesh()
    private var vertexCache: FloatArray? = null
    private var vertices: FloatArray? = null
    private var indices: ShortArray? = null
    private var frameWidth = 0f
    private var frameHeight = 0f
    private var geometryDirty = false
    private var colorDirty = false
    private var initialized = false
    var clockRunning = false
    var amplitude: Float = 1f
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }
    var periodMs: Long = 1000
    var waveShiftDiameter = 120f
    var baseColor = ColorUtil.createColorTransform()
        private set
    private val uColor = floatArrayOf(1.0f, 1.0f, 1.0f, 1.0f)
    private var sheetWidth = 100f
    private var topEdge = 100f

    /**
     * Vertex layout is five floats: a 2-float position, a 2-float texture coordinate and one time
     * offset, matching the 20 floats written per wave.
     */
    init {
        buffer.getAttributes().add(Pair(2, GlUtils.floatType))
        buffer.getAttributes().add(Pair(2, GlUtils.floatType))
        buffer.getAttributes().add(Pair(1, GlUtils.floatType))
    }

    private var bottomEdge = 0f
    private var waveAlpha = 1f
    /**
     * Last clock value given to the shader; it stays fixed while clockRunning is false.
     */
    private var lastTimeMs = (App.currentTime() / CoreConfig.timeScale).toLong()
    var perspective = 50f
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    var topOffset = 0f
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    var farDistance = 100f
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    var density = 0.001f
        set(value) {
            val old = field
            if (old == value) return
            // Changes smaller than 1e-4 are ignored to avoid needless rebuilds.
            if (abs(old - value) < 1E-4) return
            field = value
            invalidate()
        }

    var verticalSpan = 80f
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    private var targetAlpha = 1f

    private fun rebuildGeometry() {
        val width = sheetWidth
        val s = perspective

        // Far rows are wider. For example, width 100, perspective 50, topOffset 0 and farDistance
        // 100 give topEdge 100, bottomEdge 300, d 100, edgeDelta 100 and u 1. With density 0.001,
        // n = round(200 × 100 × 0.001) = 20 waves.
        this.topEdge = width * (s + this.topOffset) / s
        this.bottomEdge = width * (s + this.farDistance) / s

        val d = this.farDistance - this.topOffset
        val edgeDelta = (this.bottomEdge - this.topEdge) / 2
        val u = edgeDelta / d

        val n = ((this.bottomEdge - this.topEdge) * d * density).roundToInt()
        // With no waves, the arrays stay null as invalidate left them, so nothing is drawn.
        if (n == 0) {
            severe("WaveSheet, n=0")
            return
        }

        // One animation frame is 40 by 8 pixels; u0 and v0 are that frame's size in texture
        // coordinates.
        val u0 = 40f / texture.width
        val v0 = 8f / texture.height

        this.frameWidth = 40f
        this.frameHeight = 8f

        // Equals 0 when topOffset is 0, e.g. span 80 × (1 − 50/50) = 0.
        val v2 = this.verticalSpan * (1 - perspective / (this.topOffset + perspective))

        val random = Random

        val arr = FloatArray(n * 20)

        var k = 0

        for (index in 0 until n) {
            val xb = random.nextFloat() * (this.topEdge + this.bottomEdge) / 2
            val xd = random.nextFloat() * d

            val xa: Float
            val yd: Float

            // Picks a point in a parallelogram of width (topEdge+bottomEdge)/2 and depth d. Points
            // in the corner triangle are folded to depth farDistance − xd and shifted by
            // topEdge/2; the others get depth topOffset + xd and are shifted left by bottomEdge/2.
            if (xb < edgeDelta - xd * u) {
                xa = this.topEdge / 2 + xb
                yd = this.farDistance - xd
            } else {
                xa = xb - this.bottomEdge / 2
                yd = this.topOffset + xd
            }

            // Perspective scale: depth 0 with perspective 50 gives 1, and depth 100 gives 1/3.
            // Farther waves get smaller, fainter and higher; with span 80, a scale of 1/3 puts y
            // at v2 − 53.3.
            val s2 = perspective / (yd + perspective)
            val x = xa * s2 - waveShiftDiameter / 2
            val y = v2 + -this.verticalSpan * (1 - s2)
            val alpha = amplitude * waveAlpha * s2
            val width = frameWidth * alpha
            val h = frameHeight * alpha
            // A random phase in [0, periodMs × 1000) so waves do not pulse together.
            val offset = random.nextFloat() * periodMs * 1000f

            // Four vertices per wave, each: x, y, u, v, time offset
            arr[k] = x
            arr[k + 1] = y
            arr[k + 2] = 0f
            arr[k + 3] = 0f
            arr[k + 4] = offset

            arr[k + 5] = x + width
            arr[k + 6] = y
            arr[k + 7] = u0
            arr[k + 8] = 0f
            arr[k + 9] = offset

            arr[k + 10] = x
            arr[k + 11] = y + h
            arr[k + 12] = 0f
            arr[k + 13] = v0
            arr[k + 14] = offset

            arr[k + 15] = x + width
            arr[k + 16] = y + h
            arr[k + 17] = u0
            arr[k + 18] = v0
            arr[k + 19] = offset

            k += 20
        }

        vertexCache = arr

        val shortArray = ShortArray(n * 6)
        var short = 0.toShort()
        var w = 0

        for (index in 0 until n) {
            // Two triangles per quad, (0,1,2) and (1,3,2), over that quad's four vertices.
            shortArray[w] = short
            shortArray[w + 1] = (short + 1).toShort()
            shortArray[w + 2] = (short + 2).toShort()
            shortArray[w + 3] = (short + 1).toShort()
            shortArray[w + 4] = (short + 3).toShort()
            shortArray[w + 5] = (short + 2).toShort()

            w += 6
            short = (short + 4).toShort()
        }

        indices = shortArray
        vertices = arr
    }

    private fun validate() {
        // Skipped work is caught up later, because the isEnabled and isVisible setters invalidate
        // again when turned on.
        if (!isEnabled) return
        if (!isVisible) return

        rebuildGeometry()
        geometryDirty = false
        colorDirty = false
    }

    private fun loadShader() {
        shader = renderer.shaderManager.loadShader(renderer, "shaders/wave_sheet.glsl", emptySet())
    }

    private fun invalidate() {
        geometryDirty = true
        // Clearing the arrays makes doRender draw nothing until the next rebuild finishes.
        vertices = null
        indices = null
        validator.schedule()
    }

    fun setSheetWidth(value: Float) {
        if (sheetWidth == value) return
        sheetWidth = value
        invalidate()
    }

    override fun doDispose() {
        // The GL buffer is released only if GL was set up for this object.
        if (isGlInitialized) {
            buffer.dispose()
        }
        clockRunning = false
        isEnabled = false
        vertexCache = null
        // Cancelling the scheduled action keeps validate from rebuilding after dispose.
        validator.cancel()
        validator.reset()
        super.doDispose()
    }

    override fun doInit() {
        initialized = true
        loadShader()
        invalidate()
    }

    override fun doRender(transform: FloatArray) {
        val vertices = this.vertices
        val indices = this.indices
        if (vertices == null || indices == null) return

        val shader = checkNotNull(this.shader)

        if (!this.texture.isGlCreated) return

        this.texture.bindToUnit(0)

        if (!initialized) {
            severe("WaveSheet is not initialized, this.hashCode=" + this.hashCode())
            return
        }

        shader.bind()
        shader.setUniformMatrix("uMVMatrix", transform, 1)

        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        val timeMs = (App.currentTime() / CoreConfig.timeScale).toLong()
        // When the clock is stopped, the last time is reused, so the waves freeze in place.
        if (clockRunning) {
            lastTimeMs = timeMs
        }

        val timeWindow = 3_600_000L
        // The time is wrapped to one hour so it stays small enough as a float uniform.
        val loopedTime = lastTimeMs % timeWindow

        val frameWidth = 40f / texture.width
        shader.setUniform1f("uTime", loopedTime.toFloat())
        shader.setUniform1f("uFrameWidth", frameWidth)
        shader.setUniform1f("uFrameCount", 40f)
        shader.setUniform1f("uPeriodMs", periodMs.toFloat())
        shader.setUniform1f("uWaveShiftXDiameter", waveShiftDiameter)
        shader.setUniform("uColor", floatArrayOf(uColor[0], uColor[1], uColor[2], uColor[3]), 1)

        this.buffer.draw(vertices, indices, GLES20.GL_TRIANGLES)
    }


    /**
     * Each RGB entry is a multiplier plus an offset, e.g. ct[0] 0.5 and ct[4] 0.2 give 0.7. Alpha
     * stays 1. The new colour reaches the shader on the next render.
     */
    fun updateColor() {
        val ct = baseColor
        val myColor = uColor
        myColor[0] = ct[0] + ct[4]
        myColor[1] = ct[1] + ct[5]
        myColor[2] = ct[2] + ct[6]
    }

    override var isEnabled: Boolean
        get() = super.isEnabled
        set(value) {
        if (super.isEnabled == value) return
        super.isEnabled = value
        // Disabling drops the geometry to free memory; enabling rebuilds it.
        if (!value) {
            this.vertices = null
            this.indices = null
            this.vertexCache = null
            return
        }
        invalidate()
        }

    override var isVisible: Boolean
        get() = super.isVisible
        set(value) {
            if (super.isVisible == value) return
            super.isVisible = value
            if (value) invalidate()
        }

    fun setTargetAlpha(value: Float) {
        if (this.targetAlpha == value) return
        // Changes smaller than 0.1 from the current wave alpha are ignored. Otherwise the
        // scheduled validate rebuilds the geometry with the new alpha scaling wave size, while the
        // old arrays keep drawing until then.
        if (abs(this.waveAlpha - value) < 0.1f) return
        this.targetAlpha = value
        this.waveAlpha = value
        colorDirty = true
        this.validator.schedule()
    }

    companion object
}
