/*
 * Base fragment that builds its view only if the host activity's async source was ready when
 * onCreate ran. It tears content down in onDestroy only in that same case. The ready flag is
 * sampled once, so a host that becomes ready later still gets a null view from this fragment.
 * onAttachSignal and onDetachSignal let other code follow attachment, and both are cleared by the
 * end of the fragment's life.
 */
package yo.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import rs.core.event.FunctionSignal
import rs.lib.AppLog

abstract class YoFragment : Fragment() {
    var logTag: String? = javaClass.simpleName
        protected set

    /** Names the fragment in its lifecycle log lines (logTag). */
    protected fun setTag(tag: String) {
        logTag = tag
    }


    /**
     * Sampled in onCreate. True means content was built and onDestroyContent must run.
     */
    private var ready = false
    private var enabled = true
    /**
     * Passed to setHasOptionsMenu only when the view is built, so it has to be set before
     * onCreateView.
     */
    var optionsMenuEnabled = false
    val onAttachSignal: FunctionSignal<YoFragment> = FunctionSignal()
    val onDetachSignal: FunctionSignal<YoFragment> = FunctionSignal()

    abstract fun onCreateContentView(
        layoutInflater: LayoutInflater,
        viewGroup: ViewGroup?,
        bundle: Bundle?
    ): View?

    open fun onDestroyContent() {
        onCreateContentViewCleanup()
    }

    /**
     * Undoes what onCreateContentView set up; runs with onDestroyContent.
     */
    open fun onCreateContentViewCleanup() {
    }

    protected fun invalidateMenu() {
        requireActivity().invalidateOptionsMenu()
    }

    protected fun setTitleText(str: String?) {
        requireActivity().setTitle(str)
    }

    protected val hostIntent: Intent
        get() {
            val intent: Intent = requireActivity().getIntent()
            return intent
        }

    protected fun finishWithResult(i: Int, intent: Intent?) {
        val activity = requireActivity()
        activity.setResult(i, intent)
        activity.finish()
    }

    /**
     * Searches the host activity's view hierarchy, not this fragment's own view. requireActivity
     * throws IllegalStateException when the fragment is detached.
     */
    protected fun findViewByIdSafe(viewId: Int): View? {
        return this.requireActivity().findViewById(viewId)
    }

    /**
     * BaseYoActivity and YoActivity report their own source state, and any other host counts as
     * ready. This is read only while attached, because requireActivity throws otherwise.
     */
    private val isActivityReady: Boolean
        get() {
            val activity = requireActivity()
            if (activity is BaseYoActivity) {
                return activity.isAsyncReady
            }
            if (activity is YoActivity) {
                return activity.isAsyncReady()
            }
            return true
        }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (logEnabled) {
            AppLog.logTagged(this.logTag, "onAttach")
        }
        this.onAttachSignal.fire(this)
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        if (logEnabled) {
            AppLog.logTagged(this.logTag, "onCreate")
        }
        ready = isActivityReady
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        viewGroup: ViewGroup?,
        bundle: Bundle?
    ): View? {
        val myIsReady = ready

        if (logEnabled) {
            AppLog.logFormattedTagged(this.logTag, "onCreateView: myIsReady=%b", myIsReady)
        }
        var view: View? = null
        // If ready is false, the content view is not built and the options menu is not set up, so
        // the fragment shows no view.
        if (myIsReady) {
            setHasOptionsMenu(this.optionsMenuEnabled)
            view = onCreateContentView(inflater, viewGroup, bundle)
        }
        return view
    }

    override fun onPause() {
        if (logEnabled) {
            AppLog.logTagged(this.logTag, "onPause")
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (logEnabled) {
            AppLog.logTagged(this.logTag, "onResume")
        }
    }

    override fun onStart() {
        super.onStart()
        if (logEnabled) {
            AppLog.logTagged(this.logTag, "onStart")
        }
    }

    override fun onStop() {
        if (logEnabled) {
            AppLog.logTagged(this.logTag, "onStop")
        }
        super.onStop()
    }

    override fun onDestroy() {
        val myIsReady = ready
        if (logEnabled) {
            AppLog.logFormattedTagged(this.logTag, "onDestroy: myIsReady=%b", myIsReady)
        }
        if (myIsReady) {
            onDestroyContent()
        }
        // onAttachSignal is cleared here, while onDetachSignal stays until onDetach, which runs
        // after onDestroy. That way its last firing still reaches its listeners.
        this.onAttachSignal.clear()
        super.onDestroy()
    }

    override fun onDetach() {
        this.onDetachSignal.fire(this)
        this.onDetachSignal.clear()
        super.onDetach()
    }

    /**
     * The host's onCreate reads this on recreation. Returning false makes the host remove this
     * restored fragment.
     */
    open fun canKeepFragment(): Boolean {
        return true
    }

    /**
     * Returning true consumes the host's back press, so the activity does not finish or go back.
     */
    open fun isBackHandled(): Boolean {
        return false
    }

    companion object {
        /**
         * Shared by all YoFragment instances. It switches on the lifecycle log lines.
         */
        var logEnabled = false
    }
}
