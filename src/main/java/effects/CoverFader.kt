package effects

import android.view.View

/** Shows a view by fading it in from transparent. */
class CoverFader(private val view: View) {
    fun fade() {
        view.animate().cancel()
        view.alpha = 0f
        view.visibility = View.VISIBLE
        view.animate().alpha(1f).setDuration(DURATION_MS).start()
    }

    companion object {
        const val DURATION_MS = 300L
    }
}
