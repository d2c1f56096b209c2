package rs.lib.mp.gl.core

import android.opengl.EGL14
import android.opengl.EGLContext

class EglContextWrapper(private val native: EGLContext) {
    val isNoContextCurrent: Boolean
        get() = EGL14.eglGetCurrentContext() == EGL14.EGL_NO_CONTEXT
}
