package yo.lib.mp.model

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventSignal

/** What the licence needs from billing: whether the unlimited subscription is paid, and its changes. */
interface IBillingModel {
    val onSubscriptionChange: EventSignal<Event>
    val isUnlimitedSubscribed: Boolean
}
