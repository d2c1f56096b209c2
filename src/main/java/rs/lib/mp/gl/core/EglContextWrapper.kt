package rs.lib.mp.gl.core

import android.opengl.EGL14
import android.opengl.EGLContext
import rs.lib.mp.pixi.GlCapabilities

class EglContextWrapper(private val native: EGLContext) {
    val isNoContextCurrent: Boolean
        get() = EGL14.eglGetCurrentContext() == EGL14.EGL_NO_CONTEXT

    companion object {
        /** Drops what was read from the lost context, for a new one. */
        fun resetState() {
            GlCapabilities.reset()
        }
    }
}
