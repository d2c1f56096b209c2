/*
 * Window layout helpers for Android views. One helper applies system-bar insets as view margins
 * through an insets listener. Others set the fullscreen window flag, read the status bar height
 * from platform resources, and set popup elevation.
 */
package rs.lib.ui

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.PopupWindow
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

object WindowHelper {
    private fun applyWindowInsets(v: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
        val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
        // The cast throws ClassCastException if the view's parent does not give it
        // MarginLayoutParams.
        val lp = v.layoutParams as ViewGroup.MarginLayoutParams
        lp.apply {
            // Apply the insets as margins to the view.
            topMargin = insets.top
            leftMargin = insets.left
            bottomMargin = insets.bottom
            rightMargin = insets.right
        }
        v.layoutParams = lp
        // Returning CONSUMED stops these insets from being dispatched further to the view's
        // children.
        return WindowInsetsCompat.CONSUMED
    }

    fun setFullscreen(activity: Activity, view: View) {
        activity.window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }


    fun getStatusBarHeight(context: Context): Int {
        val resources = context.resources
        // Looks up the platform dimension by name, and returns 0 when no such resource exists (id
        // 0).
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            return context.resources.getDimensionPixelSize(resourceId)
        }
        return 0
    }

    fun installInsetsListener(view: View) {
        ViewCompat.setOnApplyWindowInsetsListener(view) { v: View, insets: WindowInsetsCompat ->
            applyWindowInsets(v, insets)
        }
    }

    fun setElevation(view: PopupWindow, f: Float) {
        view.elevation = f
    }
}
