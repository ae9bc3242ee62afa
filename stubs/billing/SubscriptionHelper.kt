// Stand-in for the store subscription client (no store is reachable): it has nothing to set up, and
// the subscription settings are the store's own subscriptions page.
package billing

import android.app.Activity
import android.content.Intent
import android.net.Uri

object SubscriptionHelper {
    var isInitialized = false
        private set

    @JvmStatic
    fun initialize() {
        isInitialized = true
    }

    @JvmStatic
    fun createSettingsIntent(activity: Activity): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions?package=" + activity.packageName))
}
