/*
 * All state lives in the one ConsentTask that load() keeps in task. The task either asks for
 * consent in the activity that is resumed now, or waits through lifecycle callbacks for the next
 * one to resume. It then updates the consent information and shows the form if one is required.
 * Both paths end in finishWith, which decides the outcome from canRequestAds alone, and isReady
 * and isFailed read that task together with consentInformation.
 */
package rs.lib.ad

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import rs.core.RsError
import rs.core.event.FunctionSignal
import rs.core.task.Task2
import rs.lib.mp.ad.AdController

/**
 * Ad consent on Android over the User Messaging Platform. The load asks for the consent information
 * in the resumed activity (resumedActivity, else the next one to resume) and shows the consent form
 * there if one is required; it succeeds, and the events fire, when the platform then allows ads.
 */
class AndroidAdConsentController(context: Context, private val resumedActivity: () -> Activity? = { null }) : AdController {
    // Lifecycle callbacks are registered on the Application, and this cast throws if the context's
    // application context is not one.
    private val application = context.applicationContext as Application
    private val consentInformation = UserMessagingPlatform.getConsentInformation(context)
    private val events = FunctionSignal<AdController>()
    private var task: Task2? = null

    override fun getEvents(): FunctionSignal<AdController> = events

    override fun isDestroyed(): Boolean = false

    // A task that was cancelled or is still running has no error, so it does not count as failed.
    override fun isFailed(): Boolean = task?.error != null

    // The main screen cancels the task when it goes, finished or not: a finished load stays ready.
    override fun isReady(): Boolean = task?.isFinished == true && !isFailed() && consentInformation.canRequestAds()

    override fun isPrivacyOptionsRequired(): Boolean =
        consentInformation.privacyOptionsRequirementStatus == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED

    override fun getTask(): Task2? = task

    fun loadTask(): Task2? = task

    override fun load() {
        // While a task exists, load does nothing unless that task was cancelled before finishing;
        // a failed or finished task is therefore never started again.
        if (task != null && !(task as ConsentTask).cancelledWhileLoading) return
        val t = ConsentTask()
        // Only success fires the events; a failure leaves listeners to read isFailed.
        t.onFinishCallbackFun = { if (t.isSuccess()) events.fire(this) }
        // Task is assigned before start, so a load that finishes at once already shows as ready to
        // the listeners.
        task = t
        t.start()
    }

    fun openPrivacyOptions(fragment: Fragment) {
        // The empty callback ignores any error the privacy form reports.
        UserMessagingPlatform.showPrivacyOptionsForm(fragment.requireActivity()) {}
    }

    private inner class ConsentTask : Task2(), Application.ActivityLifecycleCallbacks {
        var cancelledWhileLoading = false

        override fun doStart() {
            // Without a resumed activity, the request waits until the next onActivityResumed.
            resumedActivity()?.let { request(it) } ?: application.registerActivityLifecycleCallbacks(this)
        }

        override fun onActivityResumed(activity: Activity) {
            // Unregistering before the request means each task sends only one consent request.
            application.unregisterActivityLifecycleCallbacks(this)
            request(activity)
        }

        override fun doCancel() {
            // Only a cancel before the finish marks the task, so load may replace it; a cancel
            // after success keeps the controller ready.
            if (!isFinished) cancelledWhileLoading = true
            application.unregisterActivityLifecycleCallbacks(this)
        }

        private fun request(activity: Activity) {
            // On success the form is shown only if the platform requires it; an update failure
            // goes straight to finishWith with its FormError.
            consentInformation.requestConsentInfoUpdate(activity, ConsentRequestParameters.Builder().build(), {
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, ::finishWith)
            }, ::finishWith)
        }

        private fun finishWith(formError: FormError?) {
            // A report that arrives after the task has finished is ignored.
            if (isFinished) return
            // The outcome depends on canRequestAds, not on formError: an error while ads are
            // allowed still succeeds, and no error without consent fails with "Consent not given".
            if (consentInformation.canRequestAds()) done()
            else errorFinish(RsError("consent", formError?.message ?: "Consent not given"))
        }

        /**
         * The other lifecycle callbacks do nothing; only onActivityResumed matters here.
         */
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }
}
