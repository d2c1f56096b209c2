package rs.lib.mp.pixi

import android.opengl.GLES20

/** Limits of the current GL context, read on first use and read again after [reset]. */
object GlCapabilities {

    private const val GL_MAX_TEXTURE_MAX_ANISOTROPY_EXT = 0x84FF

    private var maxTextureSizeValue = -1
    private var maxAnisotropyValue = -1
    private var majorVersionValue = -1

    val maxTextureSize: Int
        get() {
            if (maxTextureSizeValue < 0) maxTextureSizeValue = getInt(GLES20.GL_MAX_TEXTURE_SIZE)
            return maxTextureSizeValue
        }

    /** 0 when the anisotropic filtering extension is missing. */
    val maxAnisotropy: Int
        get() {
            if (maxAnisotropyValue < 0) {
                val extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS) ?: ""
                maxAnisotropyValue = if (extensions.contains("GL_EXT_texture_filter_anisotropic")) getInt(GL_MAX_TEXTURE_MAX_ANISOTROPY_EXT) else 0
            }
            return maxAnisotropyValue
        }

    /** The major version of GL ES, from its version string ("OpenGL ES 3.2 ..."). */
    fun getMajorVersion(): Int {
        if (majorVersionValue < 0) {
            val version = GLES20.glGetString(GLES20.GL_VERSION) ?: ""
            majorVersionValue = Regex("""OpenGL ES (\d+)""").find(version)?.groupValues?.get(1)?.toInt() ?: 2
        }
        return majorVersionValue
    }

    fun isInstancingSupported(): Boolean = getMajorVersion() >= 3

    fun hasAdvancedFeatures(): Boolean = getMajorVersion() >= 3

    fun reset() {
        maxTextureSizeValue = -1
        maxAnisotropyValue = -1
        majorVersionValue = -1
    }

    private fun getInt(name: Int): Int {
        val out = IntArray(1)
        GLES20.glGetIntegerv(name, out, 0)
        return out[0]
    }
}
