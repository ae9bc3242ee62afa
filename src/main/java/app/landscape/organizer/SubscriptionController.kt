package app.landscape.organizer

import android.widget.Toast
import locale.RtlConfig

/**
 * The subscription offer of the free edition. No store billing is reachable in this build, so
 * opening it only tells the user that purchases are unavailable; nothing is ever bought.
 */
class SubscriptionController(private val fragment: MainFragment) {
    var isStarted = false
        private set

    fun start() {
        isStarted = true
    }

    fun resume() {}

    fun open(requestCode: Int) {
        if (!isStarted) return
        Toast.makeText(fragment.requireContext(), RtlConfig.get("Purchases are not available"), Toast.LENGTH_SHORT).show()
    }

    fun dispose() {
        isStarted = false
    }
}
