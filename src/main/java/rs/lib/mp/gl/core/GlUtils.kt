/*
 * Gives Java callers static access to a few GLES20 calls and type constants, and turns a pending
 * GL error into a logged message that carries GLU's text for the code when it has any.
 */
package rs.lib.mp.gl.core

import android.opengl.GLES20
import android.opengl.GLU
import rs.core.severe

object GlUtils {
    val floatType: Int = GLES20.GL_FLOAT

    // GL_HALF_FLOAT_OES
    val halfFloatType: Int = 36193

    val unsignedByteType: Int = GLES20.GL_UNSIGNED_BYTE

    @JvmStatic
    fun glViewport(x: Int, y: Int, width: Int, height: Int) = GLES20.glViewport(x, y, width, height)

    @JvmStatic
    fun glClear(mask: Int) = GLES20.glClear(mask)

    @JvmStatic
    fun glEnable(cap: Int) = GLES20.glEnable(cap)

    @JvmStatic
    fun glDisable(cap: Int) = GLES20.glDisable(cap)

    @JvmStatic
    fun glClearColor(r: Float, g: Float, b: Float, a: Float) = GLES20.glClearColor(r, g, b, a)

    @JvmStatic
    fun glScissor(x: Int, y: Int, width: Int, height: Int) = GLES20.glScissor(x, y, width, height)

    @JvmStatic
    fun checkGlError(text: String) {
        // glGetError returns and clears one recorded error flag, so each call reports at most one
        // error and any others remain for later checks.
        val glError = GLES20.glGetError()
        if (glError != 0) {
            severe("$text, glError ${errorToString(glError)}")
        }
    }

    private fun errorToString(error: Int): String {
        val message = "$error"
        val errorString = GLU.gluErrorString(error)
        // Falls back to the bare numeric code when GLU gives null or empty text.
        return if (errorString == null || "" == errorString) {
            message
        } else "$message \"$errorString\""
    }

}
