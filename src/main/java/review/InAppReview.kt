/*
 * Requests review info from the Play in-app review API and, when that request succeeds, launches
 * the review flow on the given activity. The outcome of the flow is only logged.
 */
package review

import android.app.Activity
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.gms.tasks.Task
import platform.Platform
import core.DebugLog
import rating.ReviewRequester

class InAppReview: ReviewRequester {

    override fun requestReview(activity: Activity) {
        val manager = ReviewManagerFactory.create(Platform.context)
        val request = manager.requestReviewFlow()
        // The listener receives the same task as request, and launchReviewFlow reads the outcome
        // from request.
        request.addOnCompleteListener { launchReviewFlow(request, manager, activity, it) }
    }

    private fun launchReviewFlow(
        request: Task<ReviewInfo>,
        manager: ReviewManager,
        activity: Activity,
        completion: Task<ReviewInfo>
    ) {
        DebugLog.log("reviewFlow success=${request.isSuccessful}")
        // When the request fails, no flow is shown and nothing beyond the log line happens.
        if (!request.isSuccessful) {
            return
        }
        val reviewInfo = request.result

        val flow = manager.launchReviewFlow(activity, reviewInfo)
        flow.addOnCompleteListener { onReviewFlowComplete(it) }
    }

    private fun onReviewFlowComplete(completion: Task<Void>) {
        DebugLog.log("AppReview flow complete")
    }
}
