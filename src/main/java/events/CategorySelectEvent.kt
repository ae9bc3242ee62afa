package events

import bundles.CategoryArgs
import rs.lib.mp.event.Event

/** A category ("more" of a group) was chosen in the organizer. */
class CategorySelectEvent(private val args: CategoryArgs) : Event("categorySelect") {
    fun arguments(): CategoryArgs = args

    /** "categoryId", or "categoryItem": the category as a bundle. */
    fun get(key: String): Any? = when (key) {
        "categoryId" -> args.categoryId
        "categoryItem" -> CategoryArgs.toBundle(args)
        else -> null
    }
}
