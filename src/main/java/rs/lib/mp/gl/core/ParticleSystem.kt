/*
 * Runs a GPU simulation whose state lives in two color textures of a size-by-size framebuffer, one
 * texel per drawn instance. update() swaps the two attachments and draws a quad over the whole
 * target, which samples attachment 1 on unit 0. It uses the INIT shader on the first step after a
 * reset and the UPDATE shader after that. render() then draws one instanced quad per texel with
 * the RENDER shader, sampling attachment 0 and the loaded texture. Callers must load all three
 * shaders, set a transform and call markReady() before update() or render() do anything.
 */
package rs.lib.mp.gl.core

import android.opengl.GLES20
import android.opengl.GLES30
import rs.core.CoreConfig
import rs.core.severe
import rs.core.system.DeviceInfo
import rs.lib.android.RsAndroidNative
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.math.Point2
import rs.lib.mp.math.Vec4
import rs.lib.mp.pixi.GlCapabilities
import rs.lib.mp.pixi.MpBitmapTextureLoadTask
import rs.lib.mp.pixi.StageRenderer

/**
 * Construct on the renderer's GL thread, because init checks this before it creates any GL object.
 */
class ParticleSystem(private val renderer: StageRenderer) {
    /**
     * Each value indexes handlers; NUM is the array length, not a stage.
     */
    enum class Stage(val value: Int) {
        INIT(0),
        UPDATE(1),
        RENDER(2),
        NUM(3);
    }

    /**
     * This is integer division, so size 128 with divisor 1 draws 16384 instances and divisor 3
     * draws 16384 / 3 = 5461; the divisor must not be 0.
     */
    val instanceCount: Int
        get() = this.size * this.size / this.divisor

    private var alpha = 1.0f
    /**
     * render() reads eight floats from this: indices 0-3 go to ct_mul, with index 3 multiplied by
     * alpha, and indices 4-7 go to ct_add.
     */
    private var colorTransform: FloatArray = ColorUtil.createColorTransform()
    /**
     * Edge length of the framebuffer in texels; change it only through setSize so the framebuffer
     * is resized to match.
     */
    private var size = 128
    /**
     * render() reads this, so set it with setTransform first; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var transform: FloatArray

    /**
     * Infinity means it is never counted down; a finite value is reduced by delta on each
     * update(), and params1.x becomes 0 once it is 0 or below.
     */
    private var lifetime = Float.POSITIVE_INFINITY
    private var speed = 1.0f
    private var spawnWidth = 1.0f
    private var spawnHeight = 1.0f
    var blendMode = 0
    private var intensity = 1.0f
    /**
     * Only markReady sets this; until then update() and render() return at once.
     */
    private var ready = false

    // divides the number of rendered particles
    private var divisor = 1

    private var textureHolder: MpBitmapTextureLoadTask? = null

    /**
     * This is only initialized when isSupported() holds, which is why each method that touches it
     * returns early otherwise.
     */
    private lateinit var framebuffer: FrameBuffer
    private var vertexBuffer: Int = 0
    private var vertexArray: Int = 0
    private val quads: QuadBatch = QuadBatch()

    /**
     * Indexed by Stage.value, and a slot stays null until loadShader fills it.
     */
    private val handlers: Array<Shader2?> = arrayOfNulls(Stage.NUM.value)
    /**
     * x is the start angle and y is half the range, both in radians; the default is a start of 0
     * with a half range of PI/2.
     */
    private val angle: Point2 = Point2(0f, Math.PI.toFloat() * 0.5f)

    /**
     * While this is false, update() runs INIT; render() sets it, and setSize and loading an UPDATE
     * shader clear it.
     */
    private var rendered = false

    init {
        if (isSupported()) {
            GlUtils.checkGlError("Particles.init")
            renderer.checkGlThread("Particles.init")

            // These two color attachments form the pair that update() swaps on every step.
            this.framebuffer = FrameBuffer(renderer, size, size)
            this.framebuffer.createColorAttachment(0, 4, 1, 1)
            this.framebuffer.createColorAttachment(1, 4, 1, 1)
            this.framebuffer.clear()
            this.framebuffer.validate()
            if (CoreConfig.checkFrameBuffers) this.framebuffer.checkStatus("Particles.init")
            this.framebuffer.unbind()

            // create vao & vbo
            val data = floatArrayOf(
                    -0.5f, -0.5f, 0.0f, 0.0f,
                    -0.5f, 0.5f, 0.0f, 1.0f,
                    0.5f, -0.5f, 1.0f, 0.0f,
                    0.5f, 0.5f, 1.0f, 1.0f)

            val ids = intArrayOf(0)

            // create vbo
            GLES20.glGenBuffers(1, ids, 0)
            this.vertexBuffer = ids[0]
            GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, this.vertexBuffer)
            // Size is in bytes: 16 floats times 4 gives 64.
            RsAndroidNative.glBufferDataF(GLES30.GL_ARRAY_BUFFER, (data.size * 4).toLong(), data, GLES30.GL_STATIC_DRAW)
            GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0)

            // create vao
            GLES30.glGenVertexArrays(1, ids, 0)
            this.vertexArray = ids[0]
            // The VAO records the attribute pointers set while it is bound, so render() only has
            // to bind it.
            GLES30.glBindVertexArray(this.vertexArray)
            GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, this.vertexBuffer)
            val floatType = GlUtils.floatType
            val posAttribute = 0
            // Each vertex holds x, y, u, v, so the stride is 16 bytes, with position at offset 0
            // and uv at offset 8; this forms a unit quad centered on the origin.
            GLES30.glVertexAttribPointer(posAttribute, 2, floatType, false, 4 * 4, 0)
            val uvAttribute = 1
            GLES30.glVertexAttribPointer(uvAttribute, 2, floatType, false, 4 * 4, 2 * 4)
            GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0)
            GLES30.glBindVertexArray(0)

            if (!GLES30.glIsVertexArray(this.vertexArray)) severe("Wrong VAO id")
            if (!GLES30.glIsBuffer(this.vertexBuffer)) severe("Wrong VBO id")
        }
    }

    fun dispose() {
        if (!isSupported()) return

        // This releases every stage slot, including slots that were never loaded and are still
        // null.
        for (handler in this.handlers) this.renderer.glState.releaseShader(handler)

        this.textureHolder?.dispose()
        this.framebuffer.release()

        // Disposes the mesh that update() draws its quad with.
        this.quads.flush()

        val deleteArray = intArrayOf(0)

        // delete VAO
        deleteArray[0] = this.vertexArray
        GLES30.glDeleteVertexArrays(1, deleteArray, 0)

        // delete VBO
        deleteArray[0] = this.vertexBuffer
        GLES20.glDeleteBuffers(1, deleteArray, 0)

        // Zeroed so the object no longer holds ids that were just deleted.
        this.vertexArray = 0
        this.vertexBuffer = 0
    }

    fun getAlpha(): Float {
        return this.alpha
    }

    fun getColorTransform(): FloatArray {
        return this.colorTransform
    }

    fun isRendered(): Boolean {
        return this.rendered
    }

    fun getHandler(type: Stage): Shader2? {
        return this.handlers[type.value]
    }

    fun getTransform(): FloatArray {
        return this.transform
    }

    fun isReady(): Boolean {
        return this.ready
    }

    fun isConfigured(): Boolean {
        // Returns true only when all three slots hold a shader that reports isCompiled; the first
        // loop makes sure the !! below is never reached with a null.
        for (i in 0 until handlers.size) {
            if (handlers[i] == null) return false
        }

        for (shader in handlers) {
            if (!shader!!.isCompiled) return false
        }

        return true
    }

    fun isSupported(): Boolean {
        // An emulator always counts as supported; a device needs API 18 or newer plus instancing
        // support, which glDrawArraysInstanced depends on.
        return DeviceInfo.isEmulator || (DeviceInfo.isAvailable && DeviceInfo.sdkVersion >= 18 && GlCapabilities.isInstancingSupported())
    }

    fun render() {
        if (!isSupported() || !this.ready || !this.isConfigured()) return

        val shader = this.getHandler(Stage.RENDER) ?: throw IllegalStateException("Required value was null.")

        // The w component is 0 here, while update() passes intensity in the same slot.
        val params1 = Vec4(this.size.toFloat(), this.spawnWidth, this.spawnHeight, 0f)

        shader.bind()
        shader.setUniformMatrix("transform", this.getTransform(), 1)

        shader.setUniform("size", params1.values(), 1)

        // Alpha scales only the alpha multiplier: a multiplier of 1 with alpha 0.5 sends 0.5.
        shader.setUniform("ct_mul", floatArrayOf(
                this.colorTransform[0],
                this.colorTransform[1],
                this.colorTransform[2],
                this.colorTransform[3] * this.alpha), 1)
        shader.setUniform("ct_add", floatArrayOf(
                this.colorTransform[4],
                this.colorTransform[5],
                this.colorTransform[6],
                this.colorTransform[7]), 1)

        // Unit 0 gets the state texture and unit 1 the loaded texture; with no holder or a null
        // texture, unit 1 keeps whatever was bound to it.
        this.framebuffer.getColorAttachment(0)?.bindToUnit(0)
        this.textureHolder?.texture?.bindToUnit(1)

        // 0: alpha blending, 2: additive, 3: no blending
        val blendMode = this.blendMode
        // Any other value, such as 1, leaves the current blend state as it is.
        if (blendMode == 0) {
            GLES30.glEnable(GLES30.GL_BLEND)
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        } else if (blendMode == 2) {
            GLES30.glEnable(GLES30.GL_BLEND)
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE)
        } else if (blendMode == 3) {
            GLES30.glDisable(GLES30.GL_BLEND)
        }

        // draw
        GLES30.glBindVertexArray(this.vertexArray)
        GLES30.glEnableVertexAttribArray(0)
        GLES30.glEnableVertexAttribArray(1)
        // Draws the four-vertex strip instanceCount times.
        GLES30.glDrawArraysInstanced(GLES30.GL_TRIANGLE_STRIP, 0, 4, instanceCount)
        GLES30.glDisableVertexAttribArray(1)
        GLES30.glBindVertexArray(0)

        // Blending is switched off whatever mode was used, so later draws start with it disabled.
        GLES30.glDisable(GLES30.GL_BLEND)

        this.rendered = true
    }

    fun setAlpha(value: Float) {
        this.alpha = value
    }

    fun setColorTransform(value: FloatArray) {
        this.colorTransform = value
    }

    fun setIntensity(value: Float) {
        this.intensity = value
    }

    fun setSpawnHeight(value: Float) {
        this.spawnHeight = value
    }

    fun setSpawnWidth(value: Float) {
        this.spawnWidth = value
    }

    fun loadShader(type: Stage, path: String, macros: Set<String>) {
        if (!isSupported()) return

        val old = this.handlers[type.value]

        // The new shader is loaded before the old one is released, so the slot never holds a
        // released shader.
        this.handlers[type.value] = renderer.glState.loadShader(this.renderer, path, macros)

        this.renderer.glState.releaseShader(old)

        // when shader is updated we should pass "INIT" macro to deal with it
        if (type == Stage.UPDATE) {
            // This recursive call loads the INIT variant from the same path with the INIT macro
            // added; it works on a copy, so the caller's set is unchanged. Clearing rendered makes
            // the next update() run that variant.
            loadShader(Stage.INIT, path, macros.toMutableSet().apply { add("INIT") })
            this.rendered = false
        }
    }

    fun setDivisor(value: Int) {
        this.divisor = value
    }

    fun loadTexture(path: String, flags: Int) {
        if (!isSupported()) return

        this.textureHolder = renderer.textureManager.loadTexture(this.renderer, path, flags)
    }

    fun setSize(value: Int) {
        if (!isSupported()) return

        // The next update() then runs INIT again at the new size; for example, setSize(64) with
        // divisor 1 gives 4096 instances.
        this.rendered = false
        this.size = value

        this.framebuffer.resize2(value, value)
    }

    fun setLifetime(value: Float) {
        this.lifetime = value
    }

    fun setTransform(value: FloatArray) {
        this.transform = value
    }

    fun setSpeed(value: Float) {
        this.speed = value
    }

    fun setAngle(fromDeg: Float, rangeDeg: Float) {
        // degrees to radians
        this.angle.values()[0] = fromDeg * 0.017453292f
        this.angle.values()[1] = rangeDeg * 0.017453292f * 0.5f
    }

    fun markReady() {
        this.ready = true
    }

    fun update(time: Float, delta: Float) {
        if (!isSupported() || !this.ready || !this.isConfigured()) return

        // INIT is used until a render has happened, and UPDATE after that.
        val shader = this.getHandler(if (this.rendered) Stage.UPDATE else Stage.INIT) ?: return

        // update lifetime
        if (this.lifetime != Float.POSITIVE_INFINITY) {
            // For example, a lifetime of 1 with delta 0.25 reaches 0 on the fourth call, and
            // params1.x turns 0 on that same call.
            this.lifetime -= delta
        }

        val transform = Vec4(this.size.toFloat(), this.spawnWidth, this.spawnHeight, this.intensity)
        val params = Vec4(if (this.lifetime > 0f) 1f else 0f, this.angle.values()[0], this.angle.values()[1], this.speed)
        val timeExt = Vec4(time, delta, 0f, 0f)

        // The swap comes before binding, so the two attachments trade roles on each step.
        this.framebuffer.swapAttachments(0, 1)
        this.framebuffer.bindAndAttach(true)

        shader.bind()

        // set uniforms
        shader.setUniform("size", transform.values(), 1)
        shader.setUniform("params1", params.values(), 1)
        // The INIT variant gets no time_ex uniform.
        if (this.rendered) shader.setUniform("time_ex", timeExt.values(), 1)

        this.framebuffer.getColorAttachment(1)?.bindToUnit(0)

        // With blending off, the shader output replaces the state texels instead of mixing with
        // them.
        GLES30.glDisable(GLES30.GL_BLEND)

        // Spans clip space from -1 to 1, covering the whole bound target.
        quads.drawRect(-1f, -1f, 2f, 2f)

        this.framebuffer.unbind()
    }
}
