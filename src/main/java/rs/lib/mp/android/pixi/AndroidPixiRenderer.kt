/*
 * Drives a Pixi stage from a GLSurfaceView's renderer callbacks. Each onSurfaceCreated builds a
 * new BatchRenderer and EGL context wrapper, but only the first creates the GL thread controller
 * and the stage. It also sets needsSetup, so the next onSurfaceChanged purges textures, resets GL
 * state and the batch, resizes and fires onInit; later size changes only resize. Each onDrawFrame
 * ticks the GL thread dispatcher before the renderer. stop disposes the stage and batch, releases
 * textures and disposes the controller.
 */
package rs.lib.mp.android.pixi

import android.opengl.EGL14
import android.opengl.GLSurfaceView
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import rs.core.App
import rs.core.logMessage
import rs.core.service.CrashReporter
import rs.lib.gl.GlThreadController
import rs.lib.mp.gl.core.EglContextWrapper
import rs.lib.mp.pixi.BatchRenderer
import rs.lib.mp.pixi.MpTextureManager
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.pixi.StageRenderer
import rs.lib.thread.ThreadDispatcher

open class AndroidPixiRenderer(name: String, private val glSurfaceView: GLSurfaceView,
                               private val stageBuilder: PixiStage.StageFactory):
		StageRenderer(name), GLSurfaceView.Renderer {
	@JvmField
	var gl: GL10? = null
	/**
	 * True from each onSurfaceCreated until the next onSurfaceChanged runs the full setup.
	 */
	private var needsSetup = true

    override fun shouldDraw(): Boolean {
        // Draws count as needed only in RENDERMODE_WHEN_DIRTY, where frames come from
        // requestRender calls such as initialize's.
        return glSurfaceView.renderMode== GLSurfaceView.RENDERMODE_WHEN_DIRTY
    }

    override fun initialize() {
        glSurfaceView.requestRender()
    }

    override fun stop() {
        if(isFinished) return
        super.stop()
		if(isRunning) {
			stage.dispose()
            // check throws IllegalStateException if the batch was already invalidated, so it is
            // invalidated once here.
            check(!renderBatch.isInvalidated)
            logMessage("before renderBatch.dispose()")
            renderBatch.invalidate()
		}
        textureManager.release()
        if(isGlSurfaceReady){
            threadController.dispose()
        }
	}

    private fun resetStage() {
        glState.reset()
        renderBatch.invalidate()
        renderBatch = BatchRenderer(this)
    }

	override fun createTextureManager(): MpTextureManager {
		return BitmapTextureManager(this)
	}

	override fun onDrawFrame(gl: GL10?) {
		// The GL thread's due callbacks and events (animators, timers) run before the frame.
		(threadController as ThreadDispatcher).tick()
		tick()
	}

	override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {
		logMessage("onSurfaceChanged()")
		if (needsSetup) {
			needsSetup = false

            purgeTextures()
			EglContextWrapper.resetState()
			resetStage()
			resize(width, height)
			onInit.fire()
		}
		else {
			resize(width, height)
		}
	}

	override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
		logMessage("AndroidPixiRenderer.onSurfaceCreated()")
		renderBatch = BatchRenderer(this)
		if (this.gl != null) { // a GL context existed before, so it has been lost
			CrashReporter.report(IllegalStateException("glContext lost"))
		}
		this.gl = gl
		needsSetup = true
        glSurface = EglContextWrapper(EGL14.eglGetCurrentContext())
        if(!isReady){
            threadController = GlThreadController(glSurfaceView)
            logMessage("GL threadController created, value=${threadController}, currentThreadName=${App.currentThreadName()}")
            isReady = true
            stage = stageBuilder.create(this)
        }
        isRunning = true
        reset()// do not set size here, it will be right on onSurfaceChanged() then
	}
}
