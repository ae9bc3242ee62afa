/*
 * Binds each OverflowMenuItem to a row view for a list-backed popup. The list asks getCount and
 * then getView per position, and getView fills a recycled or new row from the item at that
 * position. Row ids come from item ids, and rows of type 1 report as disabled, so they take no
 * clicks.
 */
package app.landscape.organizer

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import yo.app.R

/** The overflow popup's rows: icon or emoji, label, and the badge of an offer. */
class OverflowMenuAdapter(context: Context, private val items: List<OverflowMenuItem>) : BaseAdapter() {
    private val inflater = LayoutInflater.from(context)

    override fun getCount() = items.size

    override fun getItem(position: Int) = items[position]

    override fun getItemId(position: Int) = items[position].id.toLong()

    override fun isEnabled(position: Int) = items[position].type != 1

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Rows are recycled, so every view below is set on each call, including hiding what a
        // previous item showed; skipping a branch would leave the old item's icon, badge or colour
        // on the row.
        val view = convertView ?: inflater.inflate(R.layout.overflow_menu_item, parent, false)
        val item = items[position]
        val icon = view.findViewById<ImageView>(R.id.overflow_item_icon)
        val iconText = view.findViewById<TextView>(R.id.overflow_item_icon_text)
        if (item.icon != -1) {
            icon.setImageResource(item.icon)
            icon.visibility = View.VISIBLE
            iconText.visibility = View.GONE
        } else {
            icon.visibility = View.GONE
            iconText.text = item.iconText ?: ""
            iconText.visibility = View.VISIBLE
        }
        val label = view.findViewById<TextView>(R.id.overflow_item_label)
        label.text = item.label
        label.setTypeface(null, if (item.isHighlighted) Typeface.BOLD else Typeface.NORMAL)
        val badge = view.findViewById<TextView>(R.id.overflow_item_badge)
        badge.text = item.badgeText ?: ""
        badge.visibility = if (item.badgeText == null) View.GONE else View.VISIBLE
        val textColor = item.textColor ?: DEFAULT_TEXT_COLOR
        label.setTextColor(textColor)
        badge.setTextColor(textColor)
        // A null background becomes 0, a fully transparent colour, so the row behind shows
        // through.
        view.setBackgroundColor(item.backgroundColor ?: 0)
        return view
    }

    companion object {
        private const val DEFAULT_TEXT_COLOR = 0xDE000000.toInt()
    }
}
