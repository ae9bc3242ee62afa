package yo.valdero.ui.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.FrameLayout

/** A hint shown over the photo editor's screen for a while (R.layout.view_transient_notification). */
class TransientNotification @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    fun showNormal() {
        setBackgroundColor(NORMAL_COLOR)
    }

    /** The same hint, stressed: for one the user must not miss. */
    fun showHighlighted() {
        setBackgroundColor(HIGHLIGHTED_COLOR)
    }

    private companion object {
        val NORMAL_COLOR = Color.argb(0xb0, 0, 0, 0)
        val HIGHLIGHTED_COLOR = Color.argb(0xe0, 0xff, 0x8c, 0)
    }
}
