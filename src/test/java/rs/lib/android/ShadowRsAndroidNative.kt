package rs.lib.android

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Plain stand-in, under Robolectric (AppRun and the tests that show the main screen), for the GL
 * uploads of the app's native library behind RsAndroidNative (not in the repository; the JVM has
 * no native code for it): a texture's or a buffer's upload does nothing, as GLES draws nothing
 * here. A test or run that draws frames names it in @Config(shadows = ...).
 */
@Implements(RsAndroidNative::class)
class ShadowRsAndroidNative {
    @Implementation protected fun onTextureLoad(prevBitmapHeight: Int, width: Int, height: Int, format: Int) {}
    @Implementation protected fun glBufferDataF(target: Int, size: Long, data: FloatArray, usage: Int) {}
    @Implementation protected fun glBufferDataS(target: Int, size: Long, data: ShortArray, usage: Int) {}
}
