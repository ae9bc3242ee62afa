// Stand-in for the store's purchase promotion (no store is reachable): it opens the purchase
// stand-in screen, which answers unpaid.
package promo

import android.app.Activity
import subscription.SubscriptionIntents

object PromoLauncher {
    /** The promotion, a sale when [sale]. */
    @JvmStatic
    fun open(activity: Activity, sale: Boolean) {
        activity.startActivity(SubscriptionIntents.createIntent(activity, if (sale) 1 else 0))
    }
}
