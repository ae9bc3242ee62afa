package promo

import android.app.Activity
import android.widget.Toast
import locale.RtlConfig

/**
 * Opens the purchase promotion (a sale when [sale]). No store billing is reachable in this build,
 * so it only tells the user that purchases are unavailable.
 */
object PromoLauncher {
    @JvmStatic
    fun open(activity: Activity, sale: Boolean) {
        Toast.makeText(activity, RtlConfig.get("Purchases are not available"), Toast.LENGTH_SHORT).show()
    }
}
