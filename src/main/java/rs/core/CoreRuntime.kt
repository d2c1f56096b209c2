/*
 * Thin static forwarders to Platform, App, CoreConfig and MathUtil, plus a helper that turns a map
 * into text.
 */
package rs.core

import android.content.Context
import rs.core.thread.ThreadHost

object CoreRuntime {
    @JvmStatic fun getContext(): Context = Platform.getContext()

    /**
     * Looked up on every read, so it follows whatever controller ThreadControllers holds at that
     * moment.
     */
    @JvmStatic val mainThread: ThreadHost get() = App.mainController()
}

object ApplicationContextAccess {
    /**
     * Null instead of an exception when Platform.getContext() throws.
     */
    @JvmStatic val application: Context? get() = runCatching { Platform.getContext() }.getOrNull()
}

object Reporter {
    /** Records the error with the crash reporter. */
    @JvmStatic fun reportError(message: String, details: String?) = CoreConfig.reportError(message, details)
}

object Intrp {
    @JvmStatic
    fun interpolate(value: Float, start: Float, end: Float, from: Float, to: Float): Float = MathUtil.interpolate(value, start, end, from, to)
}

/**
 * A null map yields the text "null", not an empty string.
 */
object DebugUtil {
    /** e.g. "a=1, b=2". */
    @JvmStatic fun mapToString(map: Map<*, *>?): String = map?.entries?.joinToString(", ") { "${it.key}=${it.value}" } ?: "null"
}
