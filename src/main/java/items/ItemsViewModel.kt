package items

import androidx.lifecycle.ViewModel
import bundles.CategoryArgs
import rs.lib.mp.event.EventSignal

/**
 * The landscapes of one category screen of the organizer. [itemsLoaded] is told with the items
 * before they are shown, [itemSelected] when one is tapped; the others tell the organizer of a
 * changed or updated item, a category picked inside this one, or a reset of its lists.
 */
class ItemsViewModel : ViewModel() {
    @JvmField
    val itemsLoaded = EventSignal<List<LandscapeItem>?>()
    @JvmField
    val itemChanged = EventSignal<LandscapeItem?>()
    @JvmField
    val itemSelected = EventSignal<LandscapeItem?>()
    @JvmField
    val resetRequested = EventSignal<Any?>()
    @JvmField
    val categorySelected = EventSignal<String?>()
    @JvmField
    val itemUpdated = EventSignal<LandscapeItem?>()
    var items: List<LandscapeItem> = emptyList()
        private set

    fun load(args: CategoryArgs) {
        items = args.items
        itemsLoaded.dispatch(items)
    }
}
