/*
 * A base class for TV settings guided steps that gates everything on the host activity being
 * async-ready. When that activity is ready, subclasses supply settings setup, actions and
 * guidance. When it is not, no actions are built and a placeholder guidance carrying the app name
 * is shown. It also adds the immersive UI flag in immersive builds and logs start, stop and
 * destroy under the subclass name.
 */
package yo.tv.settings

import android.os.Bundle
import android.view.View
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction
import rs.core.log
import yo.app.R
import yo.core.AppBuild
import yo.ui.BaseYoActivity
import yo.ui.YoActivity

abstract class SettingsGuidedStepFragment : GuidedStepSupportFragment() {

    /**
     * simpleName is null for anonymous classes, hence the fallback tag.
     */
    private val logTag: String = this::class.simpleName ?: "TvGuidedStepFragment"

    protected open val currentLogTag: String
        get() = logTag

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Subclass setup is skipped entirely when the activity is not ready, and it is not retried
        // later here.
        if (isSettingsEnabled()) {
            onCreateSettings(savedInstanceState)
        }
        if (AppBuild.isImmersiveMode()) {
            requireActivity().window.decorView.apply {
                // The immersive flag is ORed into the existing flags so that other system UI flags
                // stay set.
                systemUiVisibility = systemUiVisibility or View.SYSTEM_UI_FLAG_IMMERSIVE
            }
        }
    }

    open fun onCreateSettings(savedInstanceState: Bundle?) {
        // do nothing
    }

    override fun onCreateActions(
        actions: MutableList<GuidedAction>,
        savedInstanceState: Bundle?
    ) {
        // When not ready the action list stays empty, so the screen shows guidance only.
        if (!isSettingsEnabled()) return
        createActions(actions, savedInstanceState)
    }

    abstract fun createActions(
        actions: MutableList<GuidedAction>,
        savedInstanceState: Bundle?
    )

    override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
        if (isSettingsEnabled()) {
            return createGuidance(savedInstanceState)
        } else {
            return GuidanceStylist.Guidance("YoWindow", null, getString(R.string.app_name), null)
        }
    }

    abstract fun createGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance

    /**
     * Pops the most recent entry from the parent fragment manager's back stack.
     */
    protected fun goBack() {
        parentFragmentManager.popBackStack()
    }

    protected fun isSettingsEnabled(): Boolean {
        val activity = requireActivity()
        // Only these two activity types are recognised; any other host counts as not ready, so
        // settings stay disabled.
        if (activity is BaseYoActivity) return activity.isAsyncReady
        if (activity is YoActivity) return activity.isAsyncReady()
        return false
    }

    abstract fun usesDefaultBackground(): Boolean

    override fun onDestroy() {
        log(currentLogTag, "onDestroy")
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        log(currentLogTag, "onStart")
    }

    override fun onStop() {
        log(currentLogTag, "onStop")
        super.onStop()
    }
}
