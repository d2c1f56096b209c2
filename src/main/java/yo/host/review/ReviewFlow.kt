/*
 * Runs the Play in-app review flow for an activity: it requests ReviewInfo and, if that request
 * succeeds, launches the review flow with it. onError is called only when the ReviewInfo request
 * fails; the result of the launched flow is only logged.
 */
package yo.host.review

import android.app.Activity
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import rs.core.Platform
import rs.core.p
import rs.lib.ActivityCallback

class ReviewFlow : ActivityCallback {
    override fun onActivity(activity: Activity, onError: Function0<*>) {
        val manager = ReviewManagerFactory.create(Platform.getContext())
        val request = manager.requestReviewFlow()
        request.addOnCompleteListener { onReviewInfoReceived(request, onError, manager, activity, it) }
    }

    companion object {
        private fun onReviewInfoReceived(
            requestTask: Task<*>,
            onError: Function0<*>,
            manager: ReviewManager,
            activity: Activity,
            completedTask: Task<*>
        ) {
            p("reviewFlow success=" + requestTask.isSuccessful)

            if (!requestTask.isSuccessful) {
                onError()
                return
            }
            // requestTask and completedTask refer to the same request, so its result is read only
            // after the success check above.
            requestTask.result.let {reviewInfo ->
                val flow = manager.launchReviewFlow(activity, reviewInfo as ReviewInfo)
                flow.addOnCompleteListener { onReviewFlowComplete(it) }

            }
        }

        private fun onReviewFlowComplete(completedTask: Task<*>) {
            p("AppReview flow complete")
        }
    }
}
