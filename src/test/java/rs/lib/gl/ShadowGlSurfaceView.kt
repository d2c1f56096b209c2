package rs.lib.gl

import android.opengl.GLSurfaceView
import android.os.Handler
import android.os.HandlerThread
import android.view.SurfaceHolder
import android.view.View
import java.lang.reflect.Proxy
import java.util.concurrent.CountDownLatch
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowSurfaceView

/**
 * Stand-in, under Robolectric (AppRun and the *HostRun tests), for the GPU behind
 * android.opengl.GLSurfaceView: Robolectric has no EGL, so the view's own GL thread never gets a
 * surface and never calls its renderer. This shadow plays that thread for the renderer it is given:
 * setRenderer starts it and the renderer creates its surface there (at once: the stand-in's surface
 * exists with the view), each new size of the laid-out view, or of the surface its holder reports,
 * goes to onSurfaceChanged, queueEvent runs there, requestRender and the continuous mode draw
 * frames there (GLES calls are Robolectric's no-ops), onPause/onResume stop and restart the frames
 * (the context is kept), detaching ends the thread and attaching again starts a new one. A run
 * names it in @Config(shadows = ...).
 */
@Implements(GLSurfaceView::class)
class ShadowGlSurfaceView : ShadowSurfaceView() {
    @RealObject
    private lateinit var view: GLSurfaceView
    private lateinit var renderer: GLSurfaceView.Renderer
    private var thread: HandlerThread? = null
    private var handler: Handler? = null
    @Volatile
    private var mode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
    @Volatile
    private var paused = false
    /** On the GL thread: frames are drawn once the surface has a size. */
    private var hasSize = false
    private val gl = Proxy.newProxyInstance(GL10::class.java.classLoader, arrayOf(GL10::class.java)) { _, _, _ -> null } as GL10
    private val frame = Runnable { drawFrame() }

    @Implementation
    protected fun setRenderer(renderer: GLSurfaceView.Renderer) {
        check(thread == null) { "setRenderer has already been called for this instance." }
        this.renderer = renderer
        val created = CountDownLatch(1)
        start { created.countDown() }
        created.await()
        view.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) resize()
        }
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                if (thread == null) start {}
            }

            override fun onViewDetachedFromWindow(v: View) {
                thread?.quitSafely()
                thread = null
                handler = null
            }
        })
    }

    /** Starts the GL thread, whose first work creates the surface and gives it the view's size if it has one. */
    private fun start(afterCreated: () -> Unit) {
        val thread = HandlerThread("GLThread stand-in").also { it.start() }
        this.thread = thread
        handler = Handler(thread.looper)
        queueEvent {
            hasSize = false
            try {
                renderer.onSurfaceCreated(gl, object : EGLConfig() {})
            } finally {
                afterCreated()
            }
        }
        resize()
    }

    private fun resize() {
        val width = view.width
        val height = view.height
        if (width <= 0 || height <= 0) return
        queueEvent {
            renderer.onSurfaceChanged(gl, width, height)
            hasSize = true
        }
        requestRender()
    }

    /** The surface's own size, from its holder (a wallpaper engine's view is never laid out). */
    @Implementation
    protected fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        queueEvent {
            renderer.onSurfaceChanged(gl, width, height)
            hasSize = true
        }
        requestRender()
    }

    private fun drawFrame() {
        if (paused || !hasSize) return
        renderer.onDrawFrame(gl)
        if (mode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) handler?.postDelayed(frame, 16)
    }

    @Implementation
    protected fun queueEvent(event: Runnable) {
        handler?.post(event)
    }

    @Implementation
    protected fun requestRender() {
        handler?.removeCallbacks(frame)
        handler?.post(frame)
    }

    @Implementation
    protected fun setRenderMode(renderMode: Int) {
        mode = renderMode
        if (renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) requestRender()
    }

    @Implementation
    protected fun getRenderMode(): Int = mode

    @Implementation
    protected fun onPause() {
        paused = true
        handler?.removeCallbacks(frame)
    }

    @Implementation
    protected fun onResume() {
        paused = false
        requestRender()
    }
}
