package popup

import android.widget.PopupWindow

/** Helpers for popup windows. */
object PopupUtil {
    /** Shadow depth in dp, applied with the screen density. */
    @JvmStatic
    fun setElevation(popup: PopupWindow, dp: Float) {
        popup.elevation = dp * popup.contentView.resources.displayMetrics.density
    }
}
