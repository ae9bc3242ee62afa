package binding

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckedTextView
import androidx.appcompat.app.AlertDialog
import rs.lib.mp.event.EventSignal

/** The single-choice rows of the binding dialog; the selected one is checked. */
class BindingItemsAdapter(context: Context, items: Array<CharSequence>) :
    ArrayAdapter<CharSequence>(context, android.R.layout.simple_list_item_single_choice, items) {
    private var selectedIndex = -1

    fun setSelectedIndex(index: Int) {
        selectedIndex = index
        notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent)
        (view as? CheckedTextView)?.isChecked = position == selectedIndex
        return view
    }
}

/**
 * Builds the "Where to show the landscape?" dialog: a message, single-choice items, OK. A tap on
 * an item is told on [onItemSelected] (the dialog stays open), OK on [onOk], closing on [onDismiss].
 */
class BindingDialogBuilder {
    var title: String? = null
    var message: String? = null
    var selectedIndex = -1
    var items: Array<CharSequence> = emptyArray()
    val onOk = EventSignal<Any?>()
    val onDismiss = EventSignal<Any?>()
    val onItemSelected = EventSignal<Int>()

    fun build(activity: Activity): AlertDialog {
        val adapter = BindingItemsAdapter(activity, items)
        adapter.setSelectedIndex(selectedIndex)
        val builder = AlertDialog.Builder(activity).setTitle(title)
            .setSingleChoiceItems(adapter, selectedIndex) { _, which -> onItemSelected.dispatch(which) }
            .setPositiveButton(android.R.string.ok) { _, _ -> onOk.dispatch(null) }
            .setOnDismissListener { onDismiss.dispatch(null) }
        // a message would replace the list in an AlertDialog, so it goes above it as a custom title
        if (message != null) builder.setTitle("$title\n$message")
        return builder.create()
    }
}
