package rating

import android.app.Activity

/** Asks the user to rate the app from the given activity. */
interface ReviewRequester {
    fun requestReview(activity: Activity)
}
