// Stand-in for the store billing client (no store is reachable): nothing is ever purchased, so
// the unlimited subscription always answers unpaid.
package billing

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventSignal
import yo.lib.mp.model.IBillingModel

class BillingManager {
    private val billingModel = object : IBillingModel {
        override val onSubscriptionChange = EventSignal<Event>()
        override val isUnlimitedSubscribed = false
    }
    var isStarted = false
        private set

    fun getBillingModel(): IBillingModel = billingModel

    fun start() {
        isStarted = true
    }
}
