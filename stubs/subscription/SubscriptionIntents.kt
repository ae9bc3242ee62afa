// Stand-in for the subscription purchase screen (no store is reachable): it tells that purchases
// are not available and answers unpaid (RESULT_CANCELED).
package subscription

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import locale.RtlConfig

object SubscriptionIntents {
    /** The purchase screen; [source] tells where it was opened from. */
    @JvmStatic
    fun createIntent(activity: Activity, source: Int): Intent =
        Intent(activity, SubscriptionActivity::class.java).putExtra("source", source)
}

class SubscriptionActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(RESULT_CANCELED)
        setContentView(TextView(this).apply {
            setPadding(48, 48, 48, 48)
            text = RtlConfig.translate("Purchases are not available")
        })
    }
}
