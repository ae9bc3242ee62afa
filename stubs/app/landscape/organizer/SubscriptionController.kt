// Stand-in for the free edition's store subscription flow (no store is reachable): opened, it opens
// the purchase stand-in screen, which answers unpaid.
package app.landscape.organizer

import subscription.SubscriptionIntents

class SubscriptionController(private val fragment: MainFragment) {
    var isStarted = false
        private set

    fun start() {
        isStarted = true
    }

    fun resume() {}

    fun open(requestCode: Int) {
        if (!isStarted) return
        val activity = fragment.requireActivity()
        activity.startActivity(SubscriptionIntents.createIntent(activity, requestCode))
    }

    fun dispose() {
        isStarted = false
    }
}
