package organizer

import items.LandscapeItem
import yo.lib.mp.model.landscape.LandscapeInfo

/** The card's "Where to show the landscape?" row: shown or not, and the current choice. */
class BindingPropertyState(@JvmField val isVisible: Boolean, @JvmField val summary: String?)

/**
 * Which card menu items a landscape offers (ids: 1 properties, 2 surprise, 16 share, 4096 delete,
 * 65536 extra properties, 1048576 horizon, 16777216 blur, 268435456 edit), as a bit set.
 */
class LandscapeUi(private val enabled: Int, private val actionItems: Int) {
    val enabledItems = ItemSet(enabled)

    fun isActionItem(id: Int) = enabled and actionItems and id != 0

    class ItemSet(private val bits: Int) {
        fun has(id: Int) = bits and id != 0
    }

    companion object {
        /** Anyone may share; the surprise menu needs one in the manifest; a photo landscape of the user's own may be edited and deleted. */
        @JvmStatic
        fun create(item: LandscapeItem): LandscapeUi {
            val info = item.info
            var enabled = 16
            if (info?.manifest?.surpriseMenuUi != null) enabled = enabled or 2
            val own = item.categoryId == "author" || item.categoryId == "recent"
            if (own && !LandscapeInfo.isNative(item.landscapeId)) {
                enabled = enabled or 1 or 4096 or 65536 or 1048576 or 16777216 or 268435456
            }
            return LandscapeUi(enabled, 16)
        }
    }
}
