/*
 * Two checks compare the current thread with the main looper's thread: one requires the main
 * thread, the other forbids it. Every other object and function in the file only forwards to one
 * of these two, under the names its callers use.
 */
package rs.core.util

import android.os.Looper

/**
 * Throws IllegalStateException when the caller is on the wrong thread.
 */
object ThreadChecker {
    /**
     * Compares thread identity, so it can be called from any thread.
     */
    private fun isMainThread(): Boolean = Looper.getMainLooper().thread === Thread.currentThread()

    @JvmStatic
    fun assertMainThread() {
        // The message names the offending thread through its toString.
        check(isMainThread()) { "Not the main thread, thread=" + Thread.currentThread() }
    }

    @JvmStatic
    fun assertNotMainThread() {
        check(!isMainThread()) { "The main thread is not allowed" }
    }

    /**
     * This checkThread requires the main thread, while ThreadUtil.checkThread requires a thread
     * other than the main one.
     */
    @JvmStatic fun check() = assertMainThread()
    @JvmStatic fun checkThread() = assertMainThread()
}

// The checks under the names the callers use.

object ThreadUtil {
    @JvmStatic fun assertMainThread() = ThreadChecker.assertMainThread()
    @JvmStatic fun assertNotMainThread() = ThreadChecker.assertNotMainThread()
    @JvmStatic fun assertThread() = ThreadChecker.assertMainThread()
    /** The callers' file and document reads, which run in tasks off the main thread. */
    @JvmStatic fun checkThread() = ThreadChecker.assertNotMainThread()
}

object ThreadGuard {
    @JvmStatic fun assertThread() = ThreadChecker.assertMainThread()
    @JvmStatic fun check() = ThreadChecker.assertMainThread()
}

object ThreadCheck {
    @JvmStatic fun assertMainThread() = ThreadChecker.assertMainThread()
    @JvmStatic fun assertNotMainThread() = ThreadChecker.assertNotMainThread()
}

object ThreadChecks {
    @JvmStatic fun assertMainThread() = ThreadChecker.assertMainThread()
    @JvmStatic fun checkMainThread() = ThreadChecker.assertMainThread()
}

/**
 * Only asserts; it runs nothing on the UI thread.
 */
object UiDispatcher {
    @JvmStatic fun assertUi() = ThreadChecker.assertMainThread()
}

object Assertions {
    @JvmStatic fun check() = ThreadChecker.assertMainThread()
}

fun checkOnMainThread() = ThreadChecker.assertMainThread()

fun ensureMain() = ThreadChecker.assertMainThread()
