package ui

import android.view.View
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventSignal

/** Fades a view that covers the screen out; [onFinish] fires when it is fully transparent. */
class CoverFader(private val view: View) {
    companion object {
        const val DURATION_MS = 300L
    }

    @JvmField
    val onFinish = EventSignal<Event>()

    fun start() {
        view.animate().alpha(0f).setDuration(DURATION_MS).withEndAction { onFinish.dispatch(Event("finish")) }.start()
    }
}
