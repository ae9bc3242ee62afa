package bundles

import android.os.Bundle
import items.LandscapeItem

/** What a category screen of the organizer shows: one group with its landscapes. */
class CategoryArgs(@JvmField val categoryId: String, @JvmField val title: String, @JvmField val items: ArrayList<LandscapeItem>) {
    companion object {
        @JvmStatic
        fun toBundle(args: CategoryArgs): Bundle {
            val b = Bundle()
            b.putString("categoryId", args.categoryId)
            b.putString("title", args.title)
            b.putParcelableArrayList("items", args.items)
            return b
        }

        @JvmStatic
        fun fromBundle(b: Bundle): CategoryArgs {
            @Suppress("DEPRECATION")
            val items = b.getParcelableArrayList<LandscapeItem>("items") ?: ArrayList()
            return CategoryArgs(b.getString("categoryId") ?: "", b.getString("title") ?: "", items)
        }
    }
}
