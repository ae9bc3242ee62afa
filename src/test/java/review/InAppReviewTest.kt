package review

import android.app.Activity
import android.content.Context
import android.os.Looper
import app.core.ServiceFactory
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.review.testing.FakeReviewManager
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The review request the host hands the main screen asks Play's review library for the review flow and launches it. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.google.android.play.core.review"], shadows = [InAppReviewTest.PlayReview::class])
class InAppReviewTest {
    /** Play's own FakeReviewManager stands in for the store's review service; it notes where the flow was launched. */
    @Implements(ReviewManagerFactory::class)
    class PlayReview {
        companion object {
            var launchedOn: Activity? = null

            @JvmStatic
            @Implementation
            fun create(context: Context): ReviewManager = object : FakeReviewManager(context) {
                override fun launchReviewFlow(activity: Activity, reviewInfo: ReviewInfo): Task<Void> =
                    super.launchReviewFlow(activity, reviewInfo).also { launchedOn = activity }
            }
        }
    }

    @Test
    fun theReviewFlowIsRequestedAndLaunchedOnTheActivity() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        ServiceFactory().createRemoteService()!!.requestReview(activity)
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(activity, PlayReview.launchedOn)
    }
}
