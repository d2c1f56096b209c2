package yo.ui.util

import android.view.View

object ViewAnimations {
    /**
     * Fades the view out and then hides it (GONE), leaving its alpha restored.
     */
    @JvmStatic
    fun fadeOut(view: View) {
        view.animate().alpha(0f).setDuration(300L).withEndAction {
            view.visibility = View.GONE
            view.alpha = 1f
        }.start()
    }
}
