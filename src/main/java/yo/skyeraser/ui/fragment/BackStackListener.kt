package yo.skyeraser.ui.fragment

import androidx.fragment.app.FragmentManager

/**
 * The sky eraser's host hears each change of its screens' back stack through onBackStackEmpty
 * (it checks the stack itself, and closes when no screen is left).
 */
interface BackStackListener : FragmentManager.OnBackStackChangedListener {
    fun onBackStackEmpty()

    override fun onBackStackChanged() {
        onBackStackEmpty()
    }
}
