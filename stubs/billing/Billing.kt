// Stand-in for the store purchase flow (no store is reachable): both entries open the subscription
// stand-in screen, which answers unpaid.
package billing

import android.app.Activity
import android.content.Context
import android.content.Intent
import subscription.SubscriptionIntents

object Billing {
    @JvmStatic
    fun openPurchaseFlow(activity: Activity) {
        activity.startActivity(SubscriptionIntents.createIntent(activity, 0))
    }

    /** [fromPromo] tells that a promo opened it. */
    @JvmStatic
    fun openUpgradeScreen(context: Context, fromPromo: Boolean) {
        val intent = Intent(context, subscription.SubscriptionActivity::class.java).putExtra("source", if (fromPromo) 1 else 0)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
