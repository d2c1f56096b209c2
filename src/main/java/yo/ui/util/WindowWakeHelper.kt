/*
 * Each pair of methods sets and clears one lock-screen behaviour, choosing between the API 27
 * Activity methods and the older window flags at call time, so callers need no version checks.
 */
package yo.ui.util

import android.app.Activity
import android.app.KeyguardManager
import android.os.Build
import android.view.WindowManager

/**
 * Shows an activity over the lock screen and wakes the screen for it, and undoes that; from
 * API 27 through the activity's own calls, before through the window flags.
 */
object WindowWakeHelper {
    @JvmStatic
    fun showWhenLocked(activity: Activity) {
        // Android 8.1 (API 27) added setShowWhenLocked and setTurnScreenOn to Activity; below it
        // the matching window flag does the same.
        if (Build.VERSION.SDK_INT >= 27) {
            activity.setShowWhenLocked(true)
        } else {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        }
    }

    @JvmStatic
    fun clearShowWhenLocked(activity: Activity) {
        if (Build.VERSION.SDK_INT >= 27) {
            activity.setShowWhenLocked(false)
        } else {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        }
    }

    @JvmStatic
    fun turnScreenOn(activity: Activity) {
        if (Build.VERSION.SDK_INT >= 27) {
            activity.setTurnScreenOn(true)
        } else {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }
    }

    @JvmStatic
    fun clearTurnScreenOn(activity: Activity) {
        if (Build.VERSION.SDK_INT >= 27) {
            activity.setTurnScreenOn(false)
        } else {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }
    }

    @JvmStatic
    fun dismissKeyguard(activity: Activity) {
        if (Build.VERSION.SDK_INT >= 27) {
            // The null callback means the outcome of the dismissal is not reported; if the service
            // is missing, nothing happens.
            val keyguard = activity.getSystemService(KeyguardManager::class.java)
            keyguard?.requestDismissKeyguard(activity, null)
        } else {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
        }
    }

    @JvmStatic
    fun clearDismissKeyguard(activity: Activity) {
        // From API 27 the dismissal is a one-time request with nothing to undo, so only the older
        // flag is cleared.
        if (Build.VERSION.SDK_INT < 27) {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
        }
    }
}
