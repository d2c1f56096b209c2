/*
 * Renders a 256x256 wave texture each frame by blending two neighbouring images of a 64-frame
 * animation loaded from path. init creates the target and a 1x1 fallback texture, and loadFrames
 * starts the frame loads. compileShader must run before update, which binds both frames, draws a
 * full-screen quad into the target through the shared frame buffer and marks its mipmaps stale.
 * getData hands out the fallback until every frame has loaded.
 */
package yo.lib.mp.gl.landscape.parts.water.real

import android.opengl.GLES20
import kotlin.math.floor
import rs.core.CoreConfig
import rs.core.task.TaskEvent
import rs.lib.mp.gl.core.FrameBuffer
import rs.lib.mp.gl.core.QuadBatch
import rs.lib.mp.gl.core.Shader2
import rs.lib.mp.math.Vec4
import rs.lib.mp.pixi.MpBitmapTextureLoadTask
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.StageRenderer

class GeoWaves {
    private val tracker = QuadBatch()
    private lateinit var renderer: StageRenderer
    private lateinit var fbo: FrameBuffer
    private lateinit var geoWavesShader: Shader2
    private var shaderReady: Boolean = false
    private lateinit var geoWavesData: MpTexture
    private lateinit var emptyData: MpTexture
    private val frameTasks = arrayOfNulls<MpBitmapTextureLoadTask>(64)
    /**
     * Counts frames still missing; only successful loads decrement it, so one failed frame keeps
     * isLoaded false until loadFrames runs again.
     */
    private var pendingFrames = 64

    fun init(renderer: StageRenderer, fbo: FrameBuffer) {
        this.renderer = renderer
        this.fbo = fbo
        geoWavesData = MpTexture("geo wave data", renderer.textureManager, 256, 256, 4, 42, 0)
        emptyData = MpTexture(
            renderer.textureManager,
            1,
            1,
            4,
            byteArrayOf(127.toByte(), 127.toByte(), 255.toByte(), 255.toByte()),
            1
        )
    }

    fun getData(): MpTexture = if (isLoaded) geoWavesData else emptyData

    fun loadFrames(renderer: StageRenderer, path: String) {
        pendingFrames = 64
        for (i in 0 until 64) {
            // Once the old task is disposed and replaced, onFrameLoaded ignores its late callback
            // because it is no longer in frameTasks.
            frameTasks[i]?.dispose()
            val task = renderer.textureManager.loadTexture(renderer, "$path/anim$i.png", 34)
            task.onFinishCallbackFun = { ev -> onFrameLoaded(task, ev) }
            frameTasks[i] = task
        }
    }

    val isLoaded: Boolean
        get() = pendingFrames == 0

    /**
     * The renderer shares one shader per macro set, so a later call with other macros releases the
     * current one and takes that set's; release clears shaderReady so the next call loads it again.
     */
    fun compileShader(macros: Set<String>) {
        if (shaderReady) {
            if (geoWavesShader.macros == macros) return
            renderer.glState.releaseShader(geoWavesShader)
        }
        geoWavesShader = renderer.glState.loadShader(renderer, "shaders/water/geo_waves.glsl", macros)
        shaderReady = true
    }

    fun update(params3: FloatArray, phase: Float, windOffset: Vec4) {
        // For phase 0.6, floatFrame is 76.8, frame is 76 % 64 = 12, nextFrame is 13 and t is 0.8,
        // so every 0.5 of phase steps through all 64 frames.
        val floatFrame = phase * 128f
        val frame = floor(floatFrame).toInt() % 64
        val nextFrame = (frame + 1) % 64
        val t = floatFrame - floor(floatFrame)

        geoWavesShader.bind()
        geoWavesShader.setUniform1f("geo_frame_time", t)
        geoWavesShader.setUniform("params3", params3, 1)
        geoWavesShader.setUniform("offset", windOffset.data, 1)

        // Frame textures are bound only after every load has succeeded.
        if (isLoaded) {
            val currTex = frameTasks[frame]?.texture ?: error("Required value was null.")
            val nextTex = frameTasks[nextFrame]?.texture ?: error("Required value was null.")
            currTex.bindToUnit(0)
            nextTex.bindToUnit(1)
        }

        fbo.resize2(geoWavesData.width, geoWavesData.height)
        fbo.bind()
        fbo.attachTexture(0, geoWavesData, true)
        if (CoreConfig.debug) fbo.checkStatus("GeometricWaves.update() liquid")
        // Blending and scissoring are off so the quad overwrites every texel of the target.
        GLES20.glDisable(GLES20.GL_BLEND)
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
        tracker.drawQuad(rs.lib.mp.pixi.Rect2(-1f, -1f, 2f, 2f), rs.lib.mp.pixi.Rect2(0f, 0f, 1f, 1f))
        fbo.unbind()
        // The contents changed, so mipmaps must be rebuilt before sampling.
        geoWavesData.markMipmapsDirty()
    }

    /**
     * Load tasks and counters are always reset, while the shader and textures are freed only when
     * freeGl is set.
     */
    fun release(freeGl: Boolean) {
        if (freeGl) {
            tracker.flush()
            renderer.glState.releaseShader(geoWavesShader)
            geoWavesData.deleteGlTexture()
            emptyData.deleteGlTexture()
        }
        for (i in 0 until 64) {
            frameTasks[i]?.dispose()
            frameTasks[i] = null
        }
        pendingFrames = 64
        shaderReady = false
    }

    private fun onFrameLoaded(task: MpBitmapTextureLoadTask, ev: TaskEvent) {
        // Counts a frame only if its task belongs to the current set and finished without
        // cancellation or error.
        if (task in frameTasks && !task.isCancelled && task.error == null) pendingFrames--
    }

    companion object {
    }
}
