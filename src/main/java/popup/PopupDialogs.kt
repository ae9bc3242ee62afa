package popup

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

/** A row of a popup menu: its id, icon resource (-1: none), label and an optional emoji before it. */
class PopupMenuItem(@JvmField val id: Int, @JvmField val iconId: Int, @JvmField val label: String) {
    @JvmField
    var emoji: String? = null
}

/** Shows popup menu rows as "emoji label" lines. */
class PopupMenuAdapter(private val activity: Activity, private val items: List<PopupMenuItem>) : BaseAdapter() {
    override fun getCount() = items.size

    override fun getItem(position: Int) = items[position]

    override fun getItemId(position: Int) = items[position].id.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = (convertView ?: activity.layoutInflater.inflate(android.R.layout.simple_list_item_1, parent, false)) as TextView
        val item = items[position]
        view.text = listOfNotNull(item.emoji, item.label).joinToString(" ")
        view.setCompoundDrawablesRelativeWithIntrinsicBounds(if (item.iconId > 0) item.iconId else 0, 0, 0, 0)
        return view
    }
}

object PopupDialogs {
    /** A dialog listing the adapter's rows; a tap closes it and tells the row's position. */
    @JvmStatic
    fun create(activity: Activity, adapter: PopupMenuAdapter, onSelected: (Int) -> Unit): AlertDialog =
        AlertDialog.Builder(activity).setAdapter(adapter) { dialog, which ->
            dialog.dismiss()
            onSelected(which)
        }.create()
}
