/*
 * Tells DiffUtil how two ItemGroup snapshots differ. Items match by equality, contents match by
 * title and subtitle, and list sizes come from each group's items.
 */
package app.diff

import androidx.recyclerview.widget.DiffUtil
import items.ItemGroup

class ItemDiffCallback(private val oldList: ItemGroup, private val newList: ItemGroup) : DiffUtil.Callback() {

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // If the visible flag differs between snapshots, every pair is reported different, so
        // DiffUtil treats each row as removed and reinserted.
        if (oldList.visible != newList.visible) {
            return false
        }
        return oldList.items[oldItemPosition] == newList.items[newItemPosition]
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        if (oldList.visible != newList.visible) {
            return false
        }
        val a = oldList.items[oldItemPosition]
        val b = newList.items[newItemPosition]
        return a.subtitle == b.subtitle && a.title == b.title
    }

    override fun getNewListSize(): Int {
        return newList.items.size
    }

    override fun getOldListSize(): Int {
        return oldList.items.size
    }
}
