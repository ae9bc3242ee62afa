package toast

import android.widget.Toast

/** How long a message stays on screen as a toast. */
enum class ToastDuration {
    SHORT, LONG;

    companion object {
        /** The [Toast] length for [duration]. */
        @JvmStatic
        fun toToastLength(duration: ToastDuration) = if (duration == LONG) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
    }
}
