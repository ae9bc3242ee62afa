package time

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventSignal
import rs.lib.mp.thread.ThreadController

/**
 * The frame clock: [onTick] is dispatched once per frame with [deltaMs] (= [deltaTime]) since the
 * previous frame. A renderer calls [tick] each frame; [start] drives it from the thread's looper
 * every [frameMs] instead. While [paused], ticks are not dispatched.
 */
class Ticker @JvmOverloads constructor(var frameMs: Long = 16) {
    @JvmField val onTick = EventSignal<Event>()

    @JvmField var deltaMs = 0L
    val deltaTime: Long
        get() = deltaMs

    /** Time of the last tick (uptime ms). */
    var time = 0L
        private set

    var paused = false
    private var thread: ThreadController? = null
    private val frame = object : Runnable {
        override fun run() {
            tick(android.os.SystemClock.uptimeMillis())
            thread?.postDelayed(this, frameMs)
        }
    }

    fun tick(nowMs: Long) {
        deltaMs = if (time == 0L) 0 else nowMs - time
        time = nowMs
        if (!paused) onTick.dispatch(Event("tick"))
    }

    fun start() {
        if (thread != null) return
        thread = (ThreadController.find() ?: ThreadController.main).also { it.post(frame) }
    }

    fun stop() {
        thread?.cancel(frame)
        thread = null
        time = 0
    }

    val isRunning: Boolean
        get() = thread != null
}
