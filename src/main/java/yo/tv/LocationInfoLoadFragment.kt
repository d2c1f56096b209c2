/*
 * Shows a loading screen for one location while a LocationInfoLoadTask fetches its info, then
 * either removes itself or shows a network error with a Retry button. Callers set locationId and
 * title before the fragment is created, because onCreate already builds the loading title and adds
 * a SpinnerFragment into the R.id.search_fragment container. onStart starts the task and attaches
 * loadListener to its onFinishSignal. That listener stores the result in location and, unless the
 * task failed, calls dismissSpinner, which cancels any running task, fires finishSignal and
 * removes this fragment. On error the listener stays attached, so a retried load reports back to
 * it.
 */
package yo.tv

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.leanback.app.ErrorSupportFragment
import rs.core.CoreConfig
import rs.core.event.ObjectEventListener
import rs.core.event.UnitSignal
import rs.core.formatStackTrace
import rs.core.locale.LocalizedStrings
import rs.core.task.TaskEvent
import yo.app.R
import yo.core.location.LocationInfo
import yo.core.location.LocationInfoLoadTask
import yo.core.location.ServerLocationInfoRequest

class LocationInfoLoadFragment : ErrorSupportFragment() {
    @JvmField
    var locationId: String? = null
    @JvmField
    var title: String? = null
    /**
     * Non-null from onStart until the load either finishes without error or reports cancellation.
     */
    private var infoLoadTask: LocationInfoLoadTask? = null

    @JvmField
    var location: LocationInfo? = null
    /**
     * Set on the first dismissSpinner call, so the onStop that the removal brings on does not
     * dismiss a second time.
     */
    private var stopRequested = false
    private val loadListener = object : ObjectEventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            // Reachable only while infoLoadTask is set, since onStart adds the listener right
            // after making the task.
            val task = infoLoadTask?: error("Required value was null.")
            // Copied on every finish, including cancelled and failed ones, so location holds
            // whatever the task last had.
            this@LocationInfoLoadFragment.location = task.locationInfo
            // A cancelled task is dropped without touching any fragment, because cancel is only
            // called from dismissSpinner, which already removes this fragment.
            if (task.isCancelled) {
                task.onFinishSignal.removeListener(this)
                infoLoadTask = null
                return
            }
            val fm = requireActivity().supportFragmentManager
            val t = fm.beginTransaction()
            t.remove(spinnerFragment).commit()
            val error = task.error
            if (error != null) {
                // The listener stays on onFinishSignal here, so a retry through errorCallback
                // brings its result back to this same listener.
                value.markSkipped()
                showNetworkError(value.errorCallback, error)
                return
            }
            task.onFinishSignal.removeListener(this)
            infoLoadTask = null
            dismissSpinner()
        }
    }
    private lateinit var spinnerFragment: SpinnerFragment

    @JvmField
    var finishSignal = UnitSignal()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setTitle(loadingText)
        this.spinnerFragment = SpinnerFragment()
        val fm = requireActivity().supportFragmentManager
        fm.beginTransaction().add(R.id.search_fragment, this.spinnerFragment).commit()
    }

    override fun onStart() {
        super.onStart()
        // A second onStart while a task is still held is treated as an error.
        if (infoLoadTask != null) {
            throw RuntimeException("infoLoadTask is not null")
        }
        // A missing id throws when CoreConfig.debug is set; otherwise it is logged and the
        // fragment goes away at once.
        val locationId: String = this.locationId ?: run {
            if (CoreConfig.debug) throw RuntimeException("locationId is null, unexpected")
            CoreConfig.log("LocationInfoLoadFragment.doStart(), locationId=null", formatStackTrace())
            this.dismissSpinner()
            return
        }
        val request = ServerLocationInfoRequest(locationId)
        request.clientItem = "LocationInfoLoadFragment"

        val task = LocationInfoLoadTask(request)
        task.onFinishSignal.add(this.loadListener)
        this.infoLoadTask = task
        task.start()
    }

    override fun onStop() {
        super.onStop()
        // Leaving the screen ends the load and removes the fragment, unless dismissSpinner has
        // already run.
        if (!stopRequested) {
            dismissSpinner()
        }
    }

    /**
     * Cancels a running task, fires finishSignal, then removes this fragment, at once through
     * executePendingTransactions while resumed.
     */
    private fun dismissSpinner() {
        stopRequested = true
        val task = this.infoLoadTask
        if (task != null && task.isRunning) {
            task.cancel()
        }

        this.finishSignal.fire()
        val fm = requireActivity().supportFragmentManager
        // onStop can run after state is saved, and at that point a plain commit() throws.
        fm.beginTransaction().remove(this).commitAllowingStateLoss()
        if (isResumed) {
            fm.executePendingTransactions()
        }
    }

    /**
     * Example: title "Paris" gives "Paris - ", then the translated "Loading", then three dots.
     */
    private val loadingText: String
        get() = "${this.title} - ${LocalizedStrings.translate("Loading")}..."

    private fun showNetworkError(retryCallback: TaskEvent.ErrorRetryCallback?, error: Exception) {
        this.setTitle(this.title)
        this.setImageDrawable(this.resources.getDrawable(androidx.leanback.R.drawable.lb_ic_sad_cloud, null))
        this.setMessage(LocalizedStrings.translate("Network error"))
        this.setDefaultBackground(true)
        this.setButtonText(LocalizedStrings.translate("Retry"))
        // Retry restores the loading title only; the error screen stays up until the retried task
        // finishes and the listener either dismisses it or shows the error again.
        this.setButtonClickListener { view ->
            this.setTitle(this.loadingText)
            retryCallback?.onRetry(true, true)
        }
    }

    companion object

    class SpinnerFragment : Fragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            // The spinner needs a parent. Its size and centering are set only when that parent is
            // a FrameLayout; otherwise the ProgressBar keeps its default layout.
            val container = container?: error("Required value was null.")
            val progressBar = ProgressBar(container.context)
            if (container is FrameLayout) {
                val resources = this.resources
                val width = resources.getDimensionPixelSize(R.dimen.spinner_width)
                val height = resources.getDimensionPixelSize(R.dimen.spinner_height)
                progressBar.layoutParams = FrameLayout.LayoutParams(width, height, Gravity.CENTER)
            }
            return progressBar
        }
    }
}
