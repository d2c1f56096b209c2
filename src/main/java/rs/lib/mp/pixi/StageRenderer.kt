package rs.lib.mp.pixi

import android.opengl.GLES20
import rs.core.App
import rs.core.Task2
import rs.core.event.ObjectEventListener
import rs.core.event.UnitSignal
import rs.core.log
import rs.core.severe
import rs.core.system.DeviceInfo
import rs.core.thread.ThreadHost
import rs.core.time.RsTimer
import rs.core.time.TimeController
import rs.lib.mp.gl.core.EglContextWrapper
import rs.lib.mp.gl.core.FrameBuffer
import rs.lib.mp.gl.core.GlUtils
import rs.lib.mp.gl.core.ObjectDisposer
import rs.lib.mp.sound.SoundManager

abstract class StageRenderer(name: String) {

    var name: String = name
    val onInit = UnitSignal()
    val onStart = UnitSignal()
    val onDraw = UnitSignal()
    val onResize = UnitSignal()
    val onPause = UnitSignal()
    val onFrameUpdate = UnitSignal()
    private var paused: Boolean = false
    var skipNextFrame: Boolean = false
    /** The system asks for reduced motion: the landscape view skips its intro zoom. Nothing sets it yet. */
    var isReducedMotion: Boolean = false
    lateinit var renderBatch: BatchRenderer
        protected set
    lateinit var threadController: ThreadHost
        protected set
    var soundManager: SoundManager? = null
    lateinit var stage: PixiStage
    var isRenderRequested = false
    var isRunning = false
    var isReady = false
    var isFinished = false
    var glSurface: EglContextWrapper? = null
    var transform: FloatArray? = null
    var viewport: Rect2? = null
    /**
     * Starts as identity. resize() overwrites only the scale entries (0, 5) and the translation
     * entries (12, 13).
     */
    val projectionMatrix: FloatArray = MatrixUtils.identity4x4()
    private val textureManagerLazy = lazy { createTextureManager() }
    val timer = TimeController()
    /** The frame clock: [timer] under the name the landscape parts use. */
    val ticker: TimeController get() = timer
    private var startTime = -1L
    private val pauseTicker by lazy { RsTimer(UPDATE_INTERVAL, 1) }
    var timeScale = 1.0f
    private val startCallbacks = ArrayList<()->Unit>()
    private val endCallbacks = ArrayList<()->Unit>()
    private var targetFps = 50
    private var pauseStartTime: Long = 0L
    private var totalPauseTime: Long = 0L
    private var lastFrameTime: Long = 0L
    private var fpsAccumulator = 0
    private var frameCounter = 0
    private var frameIntervalMs: Long = 0L
    var frameIndex = 0
    var fps = 0
        private set
    var width = 0
        private set
    var height = 0
        private set

    val maxBatchSize: Int
        get() = renderBatch.lastQuadCount

    val batchSize: Int
        get() = renderBatch.lastDrawCallCount

    /**
     * When DeviceInfo is unavailable, the surface always counts as ready.
     */
    val isGlSurfaceReady: Boolean
        get() {
            return if (DeviceInfo.isAvailable()) {
                glSurface != null && !glSurface!!.isNoContextCurrent
            } else true
        }

    private val glStateCache = ObjectDisposer()

    val textureManager: MpTextureManager
        get() = textureManagerLazy.value

    val glState: ObjectDisposer
        get() = glStateCache

    /** [glState], as the landscape sheets name it. */
    val shaderManager: ObjectDisposer
        get() = glStateCache

    private val tickListener = object: ObjectEventListener<RsTimer> {
        override fun onEvent(value: RsTimer) {
            handleTick(value)
        }

        fun handleTick(timer: RsTimer) {
            // While paused, each pause ticker tick makes the next tick() fire onPause and skip that
            // frame.
            skipNextFrame = true
        }
    }

    init {
        // The listener is attached from a task on the main thread, not during construction.
        App.mainThreadController().postTask {
            pauseTicker.tickEvent.addListener(tickListener)
        }
    }

    abstract fun createTextureManager(): MpTextureManager

    private fun isOnGlThread(): Boolean {
        return threadController === App.currentThreadController()
    }

    fun purgeTextures() {
        textureManager.purge()
    }

    val isPaused: Boolean
        get() = paused

    fun setPaused(value: Boolean) {
        // Must run on the main thread. Resuming stops the pause ticker, drops any pending skip, and adds
        // the paused span to totalPauseTime, which tick() subtracts from the clock.
        App.mainThreadController().assertThread()
        if (value) {
            pauseStartTime = App.currentTimeMs()
        } else {
            skipNextFrame = false
            pauseTicker.stop()
            if (pauseStartTime != 0L) {
                totalPauseTime += App.currentTimeMs() - pauseStartTime
            }
            log("totalPauseTime=$totalPauseTime")
            if (totalPauseTime < 0) {
                severe("negative totalPauseTime=$totalPauseTime")
            }
        }
        paused = value
    }

    open fun stop() {
        // Callbacks still queued are dropped and never run.
        startCallbacks.clear()
        endCallbacks.clear()
        timer.reset()
        isFinished = true
        pauseTicker.tickEvent.removeListener(tickListener)
        glStateCache.dispose()
    }

    fun onSetup() {
    }

    abstract fun initialize()

    abstract fun shouldDraw(): Boolean

    fun drawObject(dob: DisplayObject) {
        if (dob.isWorldVisible) {
             renderBatch.renderItem(dob)
        }
        renderBatch.flush()
    }

    /**
     * A snapshot of the stage as it stands now: the stage drawn into a new texture of the
     * renderer's size, in the same format as the landscape reflection. GL thread only.
     */
    val screenTexture: MpTexture
        get() {
            val texture = MpTexture("screen", textureManager, width, height, 4, 28, 0)
            val buffer = FrameBuffer(this, width, height)
            buffer.attachTexture(0, texture, true)
            GLES20.glClearColor(0f, 0f, 0f, 0f)
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
            drawObject(stage)
            buffer.unbind()
            // The texture is not the buffer's own, so it outlives the buffer.
            buffer.release()
            return texture
        }

    fun resize(newWidth: Int, newHeight: Int) {
        if (width == newWidth && height == newHeight) return
        width = newWidth
        height = newHeight

        // Orthographic projection with the origin in the top-left corner
        val m: FloatArray = projectionMatrix
        // For an 800x600 size, m[0]=0.0025 and m[5]=-0.00333. x=0 maps to -1 and x=800 maps to 1,
        // while y=0 maps to +1, so y grows downward.
        m[0] = 2.0f / newWidth
        m[5] = -2.0f / newHeight
        m[12] = -1.0f
        m[13] = 1.0f
        stage.setStageSize(newWidth, newHeight)
        GlUtils.glViewport(0, 0, newWidth, newHeight)
        onResize.fire()
    }

    fun setTargetFps(value: Int) {
        if (targetFps == value) return
        targetFps = value
        // For example, 50 fps gives a 20 ms interval. The fraction is truncated, so 60 fps gives
        // 16 ms.
        frameIntervalMs = (1000f / targetFps).toLong()
    }

    fun requestRender() {
        isRenderRequested = true
    }

    protected fun reset() {
        GlCapabilities.reset()
        frameIndex = 0
    }

    fun checkGlThread(from: String) {
        if (!isOnGlThread()) throw RuntimeException("$from Wrong GL thread")
    }

    fun runOnGlThread(lambda: () -> Unit) {
        // Runs inline only on the GL thread with a ready surface. Otherwise it runs at the start
        // of a later tick(), before the stage update.
        if (isOnGlThread() && isGlSurfaceReady) {
            lambda()
            return
        }
        threadController.postTask {
            startCallbacks.add(lambda)
        }
    }

    fun tick() {
        // No frame is produced once the thread controller is disposed or before a surface exists.
        if (threadController.isDisposed || glSurface == null) return
        // While paused, the pause ticker periodically requests a frame
        if (paused && !skipNextFrame && !pauseTicker.isRunning) {
            pauseTicker.cancel()
            pauseTicker.start()
        }
        if (skipNextFrame) {
            skipNextFrame = false
            onPause.fire()
            return
        }
        // Paused time is removed from the clock so that resuming does not produce one huge dt.
        val now = App.currentTimeMs() - totalPauseTime
        val dt: Long
        // The first frame has dt 0 and only sets the time base.
        if (lastFrameTime == 0L) {
            lastFrameTime = now
            dt = 0
            timer.baseTime = now
        } else {
            // Clamped so that a clock that steps backwards never yields a negative dt.
            dt = (now - lastFrameTime).coerceAtLeast(0L)
            lastFrameTime = now

            // Frames are counted over one-second windows
            fpsAccumulator += dt.toInt()
            // fps becomes the number of frames counted before the window's accumulated dt reached
            // 1000 ms.
            if (fpsAccumulator >= 1000) {
                fps = frameCounter
                frameCounter = 0
                fpsAccumulator = 0
            }
            frameCounter++
            timer.baseTime = now
        }
        var i = 0
        // The size is taken once, so callbacks queued while these run wait for the next tick.
        // Clearing subList(0, l) removes only the callbacks that actually ran.
        val l = startCallbacks.size
        if (l != 0) {
            while (i < l) {
                startCallbacks[i]()
                i++
            }
            startCallbacks.subList(0, l).clear()
        }
        // Order matters here: pending textures, then stage update, then batch render, then end
        // callbacks, then signals.
        this.textureManager.update()
        this.stage.frameUpdate(dt)
        this.renderBatch.render()
        val l2 = endCallbacks.size
        if (l2 != 0) {
            i = 0
            while (i < l2) {
                endCallbacks[i]()
                i++
            }
            endCallbacks.subList(0, l2).clear()
        }
        onFrameUpdate.fire()
        if (shouldDraw()) {
            onDraw.fire()
        }
        timer.setPosition(dt)
        threadController.pause()
    }

    /**
     * Draws the stage now, outside the frame loop and with no time step (a screenshot's frame):
     * pending textures, the stage's update and the batch. Called on the GL thread.
     */
    fun render() {
        this.textureManager.update()
        this.stage.frameUpdate(0)
        this.renderBatch.render()
    }

    fun clearRenderRequest() {
        isRenderRequested = false
    }

    fun postToGlThread(lambda: () -> Unit) {
        // The lambda runs in a later tick(), after the batch has rendered.
        threadController.postTask {
            endCallbacks.add(lambda)
        }
    }

    fun postRunnable(runnable: Task2) {
        postToGlThread {
            runnable.run()
        }
    }

    fun queueOnGlThread(lambda: () -> Unit) {
        threadController.postTask {
            startCallbacks.add(lambda)
        }
    }

    fun getUsedMemoryMb(): Double {
        // The first division is integer division, so any remainder under 1 KB is dropped. For
        // example, 1,572,864 bytes gives 1.5.
        return textureManager.usedMemory / 1024 / 1024.0
    }

    companion object {
        private const val UPDATE_INTERVAL = 2000L
    }
}
