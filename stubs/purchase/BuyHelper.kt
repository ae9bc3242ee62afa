// Stand-in for the purchase flow (no store is reachable): both offers open the subscription
// stand-in, which answers unpaid.
package purchase

import android.app.Activity
import subscription.SubscriptionIntents

object BuyHelper {
    /** The sale offer; [fromNotification] tells where it was opened from. */
    @JvmStatic
    fun showSale(activity: Activity, fromNotification: Boolean) {
        activity.startActivity(SubscriptionIntents.createIntent(activity, if (fromNotification) 2 else 1))
    }

    /** The full-version offer opened from [source]. */
    @JvmStatic
    fun showPurchase(activity: Activity, source: Int) {
        activity.startActivity(SubscriptionIntents.createIntent(activity, source))
    }
}
