package dialog

import android.app.Activity
import android.app.AlertDialog
import android.text.InputFilter
import android.widget.EditText

/** A dialog asking for one line of text (up to a length); OK gives the trimmed text to [onConfirm], cancel calls [onCancel]. */
class TextInputDialogBuilder(private val activity: Activity) {
    var onConfirm: ((String) -> Unit)? = null
    var onCancel: (() -> Unit)? = null

    fun create(title: String, hint: String, initialValue: String?, maxLength: Int): AlertDialog {
        val edit = EditText(activity)
        edit.hint = hint
        edit.setSingleLine()
        edit.filters = arrayOf(InputFilter.LengthFilter(maxLength))
        edit.setText(initialValue)
        return AlertDialog.Builder(activity).setTitle(title).setView(edit)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val text = edit.text.toString().trim()
                if (text.isEmpty()) onCancel?.invoke() else onConfirm?.invoke(text)
            }
            .setNegativeButton(android.R.string.cancel) { _, _ -> onCancel?.invoke() }
            .setOnCancelListener { onCancel?.invoke() }
            .create()
    }
}
