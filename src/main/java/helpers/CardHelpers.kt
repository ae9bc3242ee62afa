package helpers

import android.app.Activity
import android.content.Context
import android.view.Menu
import android.view.MenuItem
import locale.RtlConfig
import organizer.LandscapeUi
import yo.app.R

/** Sizes of landscape cards in the lists. */
object CardMetrics {
    /** The side of a card: a third of the narrower screen side. */
    @JvmStatic
    fun getCardSize(context: Context): Int {
        val metrics = context.resources.displayMetrics
        return minOf(metrics.widthPixels, metrics.heightPixels) / 3
    }
}

/** Adds the card's menu items (by id) that the landscape's [LandscapeUi] enables. */
object MenuItemFactory {
    private fun title(id: Int) = RtlConfig.get(when (id) {
        1 -> "Properties"; 2 -> "Surprise"; 16 -> "Share"; 4096 -> "Delete"; 65536 -> "Extra properties"
        1048576 -> "Horizon"; 16777216 -> "Blur"; 268435456 -> "Edit"; else -> ""
    })

    private fun icon(id: Int) = when (id) {
        2 -> R.drawable.ic_surprise_grey600_24dp
        16 -> R.drawable.ic_share_grey600_24dp
        else -> 0
    }

    private fun add(menu: Menu, ui: LandscapeUi, id: Int, action: Boolean) {
        if (!ui.enabledItems.has(id) || menu.findItem(id) != null) return
        val item = menu.add(Menu.NONE, id, menu.size(), title(id))
        if (action && icon(id) != 0) item.setIcon(icon(id))
        item.setShowAsAction(if (action) MenuItem.SHOW_AS_ACTION_IF_ROOM else MenuItem.SHOW_AS_ACTION_NEVER)
    }

    @JvmStatic
    fun addActionItem(activity: Activity, menu: Menu, ui: LandscapeUi, id: Int) = add(menu, ui, id, true)

    @JvmStatic
    fun addOverflowItem(activity: Activity, menu: Menu, ui: LandscapeUi, id: Int) = add(menu, ui, id, false)

    /** Shows the menu only when it has an item. */
    @JvmStatic
    fun finishMenu(menu: Menu) {
        menu.setGroupVisible(Menu.NONE, menu.size() > 0)
    }
}
