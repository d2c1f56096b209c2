/*
 * Hosts the app's GL stage in an Android GLSurfaceView. It installs an AndroidPixiRenderer with a
 * stage factory, requests an ES 3 context with an ES 2 fallback, and picks an EGL config by device
 * model. Each touch is copied, recorded as currentGlEvent and queued to the GL thread, while
 * gesture detectors turn scrolls and pinches into GlDrawEvent and GlEvent objects that reference
 * that current touch. Pausing is split: with logging off the view pauses at once, and with logging
 * on it pauses only after the renderer reports its own pause. Subclasses implement
 * doGlSurfaceCreated and may override doDispose and doTouchEvent.
 */
package yo.lib.gl

import android.content.Context
import android.opengl.EGL14
import android.opengl.GLSurfaceView
import android.os.Build
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.core.view.GestureDetectorCompat
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLContext
import javax.microedition.khronos.egl.EGLDisplay
import rs.core.App
import rs.core.CoreConfig
import rs.core.event.Event
import rs.core.event.FunctionSignal
import rs.core.logInfo
import rs.core.severe
import rs.lib.AppLog
import rs.lib.gl.GlSurfaceView
import rs.lib.mp.android.pixi.AndroidPixiRenderer
import rs.lib.mp.pixi.GlDrawEvent
import rs.lib.mp.pixi.GlEvent
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.pixi.StageRenderer
import rs.lib.mp.pixi.TouchEvent
import rs.lib.pixi.NativeMotionEvent
import rs.lib.gl.GlThreadController
import yo.lib.mp.gl.core.YoStage

abstract class AppGlSurface(context: Context) : GlSurfaceView(context) {
    /**
     * The last touch copy handed to the GL thread. Gesture callbacks run right after onTouchEvent
     * sets it, and they throw if no touch was ever recorded.
     */
    private var currentGlEvent : TouchEvent? = null
    @JvmField
    val onTouch =FunctionSignal<TouchEvent>()

    /**
     * isPaused follows the view's onPause and onResume. isSuperPause records that a deferred
     * base-class pause was carried out, so onResume must resume the base class.
     */
    private var isPaused = false
    private var isSuperPause = false
    @JvmField
    var isSurfaceCreated = false
    @JvmField
    val onSurfaceCreated= FunctionSignal<Event>()

    @JvmField
    val renderer: AndroidPixiRenderer = AndroidPixiRenderer("app", this, AppGlSurface.StageFactory())
    private val simpleGestureDetector: GestureDetectorCompat
    private val scaleGestureDetector: ScaleGestureDetector
    /**
     * Kept as fields so dispose can unsubscribe the same instances that init subscribed.
     */
    private val onGlSurfaceCreatedHandler: () -> Unit = { handleSurfaceCreated()};

    private val  onPausedRender: ()->Unit = { handleRenderPause() }


    init {
        simpleGestureDetector =
            GestureDetectorCompat(context, object : GestureDetector.SimpleOnGestureListener() {
                override fun onScroll(
                    event: MotionEvent,
                    e2: MotionEvent,
                    distanceX: Float,
                    distanceY: Float
                ): Boolean {
                    val timestamp = System.currentTimeMillis()
                    // e2 is copied because the framework may recycle it once the callback returns.
                    // The copy is recycled on the GL thread after dispatch.
                    val osE = MotionEvent.obtain(e2)

                    val rsE = NativeMotionEvent(osE, timestamp)
                    val e = GlDrawEvent(currentGlEvent?: throw  IllegalStateException("Required value was null."), rsE, distanceX, distanceY, 0)
                    queueEvent {
                        getStage().dispatchGlEventN(e)
                        osE.recycle()
                    }
                    return true
                }
            });

        scaleGestureDetector = ScaleGestureDetector(
            context, object : ScaleGestureDetector.OnScaleGestureListener {

                override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                    // The final argument marks the phase: 1 at scale begin, 0 for each scale step
                    // and 2 at scale end.
                    val e = GlEvent(currentGlEvent?: throw IllegalStateException("Required value was null."), detector.focusX, detector.focusY, detector.scaleFactor, 1)
                    queueEvent { getStage().dispatchGlEventM(e) }
                    return true
                }

                override fun onScaleEnd(detector: ScaleGestureDetector) {
                    val e = GlEvent(currentGlEvent?: throw IllegalStateException("Required value was null."), detector.focusX, detector.focusY, detector.scaleFactor, 2)
                    queueEvent { getStage().dispatchGlEventM(e) }
                }

                override fun onScale(detector: ScaleGestureDetector): Boolean {
                    val e = GlEvent(currentGlEvent?: throw IllegalStateException("Required value was null."), detector.focusX, detector.focusY, detector.scaleFactor, 0)
                    queueEvent { getStage().dispatchGlEventM(e) }
                    return true
                }

            }
        )

        // ES version 2 is requested here, but EglContextFactory below still tries an ES 3 context
        // first.
        setEGLContextClientVersion(2)

        val contextFactory = EglContextFactory(renderer)
        setEGLContextFactory(contextFactory)
        renderer.onPause.subscribe(onPausedRender)
        renderer.onInit.subscribe(onGlSurfaceCreatedHandler)
        // Two specific device models get a 16-bit depth buffer with a 1-bit or 8-bit stencil; all
        // others get no depth buffer and a 1-bit stencil, all with 8-bit RGBA. On failure, the
        // error is logged and the default chooser is kept.
        try {
            val model = Build.MODEL
            if (model == "Impress Cube") {
                super.setEGLConfigChooser(8, 8, 8, 8, 16, 1)
            } else if (model.contains("TB-X605")) {
                super.setEGLConfigChooser(8, 8, 8, 8, 16, 8)
            } else {
                super.setEGLConfigChooser(8, 8, 8, 8, 0, 1)
            }
        } catch (e: Exception) {
            severe(e)
        }
        // GLSurfaceView requires the context factory and config chooser to be set before
        // setRenderer.
        setRenderer(renderer)
        renderMode = RENDERMODE_CONTINUOUSLY
        // With debug logging on, the EGL context is kept across pauses.
        if (AppLog.logDebug) {
            preserveEGLContextOnPause = true
        }
        if (!CoreConfig.quickScaleEnabled) {
            scaleGestureDetector.setQuickScaleEnabled(false)
        }
    }

    /**
     * Runs from renderer.onInit. The subclass hook runs before onSurfaceCreated listeners are
     * notified.
     */
    private fun handleSurfaceCreated() {
        isSurfaceCreated = true
        doGlSurfaceCreated()
        onSurfaceCreated.fire(Event("created"))
    }

     protected abstract fun doGlSurfaceCreated() :Unit

    protected fun getStage(): PixiStage {
        return renderer.stage;
    }


    fun isPaused() : Boolean {
        return isPaused
    }

    /**
     * The base-class pause is posted to the main thread instead of running inside the renderer's
     * callback.
     */
    private fun handleRenderPause(){
        App.getMainThreadController().post { this.handleDeferredPause() }
    }

    /**
     * Acts only if the view is still paused when the post runs and the base class was not already
     * paused this way.
     */
    private fun handleDeferredPause(){
        if (!isPaused) return;
        if (isSuperPause ) return;

        isSuperPause = true;
        super.onPause();
    }


    fun onAppActivityResume(){
        logInfo("AppGlSurface.onAppActivityResume()");
    }


    override fun onPause() {
        isPaused = true;
        // With logging enabled, the base pause is skipped here and left to handleDeferredPause.
        if (!AppLog.logEnabled) super.onPause();
    }

    override fun onResume() {
        if (isPaused) isPaused = false;
        // The base class is resumed only if it was actually paused: always with logging off, or
        // after a deferred pause with logging on.
        if (!AppLog.logEnabled || isSuperPause){
            super.onResume();
            isSuperPause = false;
        }
    }


    fun getThreadController() : GlThreadController {
        return renderer.threadController as GlThreadController
    }

    private fun handleQueuedTouch(touch: NativeMotionEvent, timestamp: Long) {
        // Touches that arrive before the renderer is ready are dropped, but the copied event is
        // still recycled.
        if (renderer.isReady) {
            getStage().dispatchRsEvent(touch, timestamp)
        }
        val o = touch.nativeEvent as MotionEvent
        o.recycle()
    }



    fun dispose(){
        // The GL thread is paused only once a surface exists. The subclass cleans up before the
        // renderer is unsubscribed and stopped.
        if (isSurfaceCreated){
            renderer.threadController.setPaused(true)
        }
        doDispose()
        renderer.onPause.unsubscribe(onPausedRender);
        renderer.onInit.unsubscribe(onGlSurfaceCreatedHandler);
        renderer.stop();
    }

    protected open fun doDispose() {

    }


    protected open fun doTouchEvent(event: MotionEvent?): Boolean {
        return true;
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        App.getMainThreadController().markUserActivity()
        val timestamp = System.currentTimeMillis()
        val osE = MotionEvent.obtain(event)
        val nativeMotionEvent = NativeMotionEvent(osE, timestamp)
        // Set before the detectors run, because their callbacks build events from it.
        currentGlEvent = nativeMotionEvent;
        queueEvent { handleQueuedTouch(nativeMotionEvent, timestamp) }
        // The detectors and doTouchEvent get the original event; only the GL-thread copy outlives
        // this call.
        simpleGestureDetector.onTouchEvent(event)
        scaleGestureDetector.onTouchEvent(event)
        val result = doTouchEvent(event)

        val eventTimestamp = App.getTimeMs()
        // onTouch listeners receive the original event wrapped with App.getTimeMs(), not the copy
        // queued above.
        onTouch.fire(NativeMotionEvent(event, eventTimestamp))

        return result
    }

    private class EglContextFactory(private val renderer: StageRenderer
    ) : GLSurfaceView.EGLContextFactory {
         override fun createContext(
            egl10: EGL10,
            display: EGLDisplay,
            eglConfig: EGLConfig
        ): EGLContext {
            // An ES 3 context is tried first. On any EGL error, an ES 2 context is created and
            // returned as is.
            val attrib_list = intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL10.EGL_NONE)
            val  none = EGL10.EGL_NO_CONTEXT
            val context = egl10.eglCreateContext(display, eglConfig, none, attrib_list)

            if (egl10.eglGetError() == EGL10.EGL_SUCCESS) return context
            val attrib_list2 = intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE)
            return egl10.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list2)
        }

         override fun destroyContext(
            egl: EGL10,
            display: EGLDisplay?,
            context: EGLContext?
        ) {
            // Unless the GL thread is already paused, the renderer is stopped before its surface
            // is cleared and the context destroyed.
            val dispatcher = renderer.threadController as GlThreadController;
            if (!dispatcher.isPaused){
                renderer.stop()
            }
            renderer.glSurface = null;
            egl.eglDestroyContext(display, context);

        }
    }

    class StageFactory: PixiStage.StageFactory {
         /**
          * Every renderer built with this factory gets a YoStage.
          */
         override fun create(renderer: StageRenderer): PixiStage {

            return YoStage(renderer);
        }

    }
}
