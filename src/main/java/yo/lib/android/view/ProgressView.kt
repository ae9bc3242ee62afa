package yo.lib.android.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import yo.app.R

/** A spinner with a line of text under it, shown while the screen waits for work. */
class ProgressView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val textView = TextView(context).apply { id = R.id.progress_text; gravity = Gravity.CENTER }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        addView(ProgressBar(context).apply { id = R.id.progress_bar })
        addView(textView)
    }

    fun setText(text: CharSequence?) {
        textView.text = text
    }

    /** Whether a tap on the view may hide it; when not, it swallows taps while shown. */
    var isCancelable = true
        set(value) {
            field = value
            isClickable = !value
        }
}
