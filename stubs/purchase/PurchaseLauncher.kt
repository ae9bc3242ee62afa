// Stand-in for the store purchase flow (no store is reachable): both entries open the purchase
// screen stand-in, which answers unpaid.
package purchase

import android.app.Activity
import subscription.SubscriptionIntents

object PurchaseLauncher {
    /** The purchase of the full version; [source] tells where it was started from. */
    @JvmStatic
    fun launchPurchase(activity: Activity, source: Int) {
        activity.startActivity(SubscriptionIntents.createIntent(activity, source))
    }

    /** The TV unlock screen. */
    @JvmStatic
    fun openUnlockScreen(activity: Activity) = launchPurchase(activity, 0)
}
