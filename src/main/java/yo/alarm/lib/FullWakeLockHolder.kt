/*
 * Holds at most one full wake lock that lights the screen and keeps it on. A second acquire while
 * one is held does nothing, and release clears the field so that the next acquire builds a new
 * lock.
 */
package yo.alarm.lib

import android.content.Context
import android.os.PowerManager
import rs.core.Platform

/**
 * Keeps the screen on while a ringing alarm is shown.
 */
object FullWakeLockHolder {
    private var wakeLock: PowerManager.WakeLock? = null

    @Suppress("DEPRECATION")
    fun acquireWakeLock() {
        if (wakeLock != null) return
        val pm = Platform.getContext().getSystemService(Context.POWER_SERVICE) as PowerManager
        // ON_AFTER_RELEASE leaves the screen on for a short while after release.
        val lock = pm.newWakeLock(
            PowerManager.FULL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP or PowerManager.ON_AFTER_RELEASE,
            "yo:AlarmFullWakeLock"
        )
        lock.acquire()
        wakeLock = lock
    }

    fun releaseWakeLock() {
        // Calling this with no lock held is harmless.
        wakeLock?.release()
        wakeLock = null
    }

    fun isWakeLockHeld(): Boolean = wakeLock != null
}
