package rs.lib.android.bitmap

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in, under Robolectric (tests and AppRun), for the app's native library behind
 * TextureUtil.convert_argb_to_rgba: that library is not in the repository, and the JVM has no
 * native code for it. TextureUtil.extractArgbBytes already writes each pixel as R, G, B, A, so
 * what is left is the callers' background colour (flags, 0xRRGGBB; BitmapLoadTask's
 * backgroundColor, white by default): a fully transparent pixel takes its colour, alpha kept 0.
 * A test or run that loads a resource image names it in @Config(shadows = ...).
 */
@Implements(TextureUtil::class)
class ShadowTextureUtil {
    @Implementation
    protected fun convert_argb_to_rgba(data: ByteArray?, flags: Int) {
        val bytes = data ?: return
        for (i in 0 until bytes.size / 4 * 4 step 4) {
            if (bytes[i + 3].toInt() != 0) continue
            bytes[i] = (flags shr 16).toByte()
            bytes[i + 1] = (flags shr 8).toByte()
            bytes[i + 2] = flags.toByte()
        }
    }
}
