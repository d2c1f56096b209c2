package yo.skyeraser.ui.helper

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import yo.app.R
import yo.os.resources.AnimationIds
import yo.skyeraser.ui.fragment.EditorFragment
import yo.skyeraser.ui.fragment.PropertiesFragment
import yo.skyeraser.ui.fragment.RotateFragment

/**
 * Shows the sky eraser's screens (rotate, sky editor, properties) in the activity's fragment
 * container. Every screen stands on the back stack, so back returns to the screen before it and
 * the activity closes when none is left. clearStack makes the new screen the only one; a screen
 * that is not added (addToStack, canReturn false) takes the place of the top one. The pops and the
 * new screen run in one batch, so the host never sees the stack empty in between.
 */
object FragmentNavigator {
    @JvmField
    val containerId = R.id.fragment_container

    fun showRotate(fragmentManager: FragmentManager, clearStack: Boolean, canReturn: Boolean, animate: Boolean) {
        show(fragmentManager, RotateFragment(), "rotate", clearStack, canReturn, animate)
    }

    fun showSkyEditor(fragmentManager: FragmentManager, clearStack: Boolean, addToStack: Boolean, animate: Boolean) {
        show(fragmentManager, EditorFragment(), "editor", clearStack, addToStack, animate)
    }

    fun showProperties(fragmentManager: FragmentManager, clearStack: Boolean, animate: Boolean) {
        show(fragmentManager, PropertiesFragment(), "properties", clearStack, true, animate)
    }

    /** The screen after the sky editor: the landscape's properties. */
    @JvmStatic
    fun openNextScreen(fragmentManager: FragmentManager, animate: Boolean) {
        showProperties(fragmentManager, clearStack = false, animate = animate)
    }

    @JvmStatic
    fun clearBackStack(fragmentManager: FragmentManager) {
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    private fun show(fragmentManager: FragmentManager, fragment: Fragment, tag: String, clearStack: Boolean, addToStack: Boolean, animate: Boolean) {
        if (clearStack) {
            clearBackStack(fragmentManager)
        } else if (!addToStack && fragmentManager.backStackEntryCount > 0) {
            fragmentManager.popBackStack()
        }
        val transaction = fragmentManager.beginTransaction().setReorderingAllowed(true)
        if (animate) {
            transaction.setCustomAnimations(AnimationIds.enter, AnimationIds.exit, AnimationIds.enter, AnimationIds.exit)
        }
        transaction.replace(containerId, fragment, tag).addToBackStack(tag).commit()
    }
}
