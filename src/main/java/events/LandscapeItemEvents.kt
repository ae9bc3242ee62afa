package events

import items.LandscapeItem
import rs.lib.mp.event.EventSignal

/** Tells the lists that show landscape items about items deleted elsewhere (the card). */
object LandscapeItemEvents {
    @JvmField
    val onDeleted = EventSignal<LandscapeItem>()

    @JvmStatic
    fun notifyDeleted(item: LandscapeItem) = onDeleted.dispatch(item)
}
