package yo.lib.mp.model.location.moment

import platform.Platform
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.thread.ThreadController

/**
 * Drives a moment: a live moment moves with the clock (checked every [TICK_MS]); a moment the user
 * moved away from live goes back to live after [returnToLiveDelayMs] without further changes.
 */
class MomentController @JvmOverloads constructor(
    @JvmField val moment: rs.lib.mp.time.Moment,
    private val thread: ThreadController = Platform.getThreadController()
) {
    @JvmField
    var returnToLiveDelayMs = 5 * 60 * 1000L
    private var returnPending = false
    private var started = false

    private val tick = object : Runnable {
        override fun run() {
            if (!started) return
            moment.update()
            moment.apply()
            thread.postDelayed(this, TICK_MS)
        }
    }
    private val returnToLive = Runnable {
        returnPending = false
        goLive()
    }
    private val onMomentChange = EventListener<Event> {
        thread.cancel(returnToLive)
        returnPending = !moment.isLive()
        if (returnPending && started) thread.postDelayed(returnToLive, returnToLiveDelayMs)
    }

    fun start() {
        if (started) return
        started = true
        moment.onChange.add(onMomentChange)
        thread.post(tick)
    }

    fun stop() {
        started = false
        moment.onChange.remove(onMomentChange)
        thread.cancel(tick)
        thread.cancel(returnToLive)
        returnPending = false
    }

    /** A return to live is scheduled (the moment is away from live). */
    fun isLiveTransitionPending() = returnPending

    fun goLive() {
        thread.cancel(returnToLive)
        returnPending = false
        moment.goLive()
        moment.apply()
    }

    fun dispose() = stop()

    companion object {
        const val TICK_MS = 1000L
    }
}
