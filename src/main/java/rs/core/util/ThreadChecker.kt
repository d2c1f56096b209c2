package rs.core.util

import android.os.Looper

/**
 * Throws IllegalStateException when the caller is on the wrong thread.
 */
object ThreadChecker {
    private fun isMainThread(): Boolean = Looper.getMainLooper().thread === Thread.currentThread()

    @JvmStatic
    fun assertMainThread() {
        check(isMainThread()) { "Not the main thread, thread=" + Thread.currentThread() }
    }

    @JvmStatic
    fun assertNotMainThread() {
        check(!isMainThread()) { "The main thread is not allowed" }
    }

    @JvmStatic fun check() = assertMainThread()
    @JvmStatic fun checkThread() = assertMainThread()
}
