/*
 * Provides two small Android views built in code. PropertyView stacks a clickable title and
 * summary, hiding the summary when it is empty. YoSwitch keeps a summary as the switch's content
 * description.
 */
package yo.lib.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView

/** A settings-like row: a title with a summary line under it. */
class PropertyView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    /**
     * Title and summary sizes are in scaled pixels, which is how TextView.textSize is set.
     */
    private val titleView = TextView(context).apply { textSize = 16f }
    private val summaryView = TextView(context).apply { textSize = 14f }

    init {
        orientation = VERTICAL
        isClickable = true
        addView(titleView)
        addView(summaryView)
    }

    fun setTitle(title: CharSequence?) {
        titleView.text = title
    }

    fun setSummary(summary: CharSequence?) {
        summaryView.text = summary
        // A null or empty summary removes its line from the layout, so a lone title leaves no
        // blank line under it.
        summaryView.visibility = if (summary.isNullOrEmpty()) GONE else VISIBLE
    }

    fun setTopBottomPadding(padding: Int) {
        // Only top and bottom change; the current left and right padding is kept.
        setPadding(paddingLeft, padding, paddingRight, padding)
    }
}

/** A switch with an optional summary line (none when null). */
class YoSwitch @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    androidx.appcompat.widget.SwitchCompat(context, attrs) {
    private var summary: CharSequence? = null

    /**
     * The summary is not drawn; it is kept and given as the content description that accessibility
     * services read.
     */
    fun setSummary(summary: CharSequence?) {
        this.summary = summary
        contentDescription = summary
    }
}
