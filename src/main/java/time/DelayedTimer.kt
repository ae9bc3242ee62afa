package time

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventSignal
import rs.lib.mp.thread.ThreadController

/**
 * Ticks [onTick] every [delay] ms on the thread that made it, [repeatCount] times (0 = until stopped),
 * then stops. [reset] restarts the countdown (and the count) if running. The tick signal has several
 * names: onTick, tickEvent, timerEvent, timeoutSignal, events.
 */
class DelayedTimer @JvmOverloads constructor(private var delay: Long, private var repeatCount: Int = 0) {
    private val thread = ThreadController.find() ?: ThreadController.main

    @JvmField val onTick = EventSignal<Event>()
    @JvmField val tickEvent = onTick
    @JvmField val timerEvent = onTick
    @JvmField val timeoutSignal = onTick
    @JvmField val events = onTick
    @JvmField val tickEvents = onTick

    var name: String? = null

    fun getDelay() = delay

    /** Changes the delay; a running timer restarts its countdown with it. */
    fun setDelay(ms: Long) {
        delay = ms
        if (running) schedule()
    }

    /** Ticks so far since start. */
    var currentCount = 0
        private set

    private var running = false
    private var startMs = 0L

    /** Ms since the timer was started (or last reset). */
    val elapsed: Long
        get() = if (running) System.currentTimeMillis() - startMs else 0

    private val tick = Runnable {
        if (!running) return@Runnable
        currentCount++
        val last = repeatCount > 0 && currentCount >= repeatCount
        if (last) running = false else schedule()
        onTick.dispatch(Event("tick"))
    }

    fun isRunning() = running

    fun start() {
        if (running) return
        running = true
        currentCount = 0
        schedule()
    }

    fun stop() {
        running = false
        thread.cancel(tick)
    }

    fun reset() {
        currentCount = 0
        if (running) schedule()
    }

    fun setEnabled(enabled: Boolean) {
        if (enabled) start() else stop()
    }

    fun isActive() = running
    fun setActive(active: Boolean) = setEnabled(active)

    fun setRepeatCount(n: Int) {
        repeatCount = n
    }

    fun dispose() {
        stop()
        onTick.removeAll()
    }

    private fun schedule() {
        thread.cancel(tick)
        startMs = System.currentTimeMillis()
        thread.postDelayed(tick, delay)
    }
}
