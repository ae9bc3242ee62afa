package util

import rs.lib.mp.thread.ThreadController

/**
 * Calls [callback] on its thread after a delay, then again with the delay doubled each time (from
 * [firstDelayMs] up to [maxDelayMs]) until stopped. [reset] goes back to the first delay (and waits it
 * anew if running).
 */
class RetryTimer @JvmOverloads constructor(
    private val callback: () -> Unit,
    private val firstDelayMs: Long = 5000,
    private val maxDelayMs: Long = 5 * 60000,
) {
    var name: String? = null
    private val thread = ThreadController.find() ?: ThreadController.main
    private var delay = firstDelayMs
    private var running = false
    private val fire = Runnable {
        if (!running) return@Runnable
        delay = minOf(delay * 2, maxDelayMs)
        thread.postDelayed(next(), delay)
        callback()
    }

    private fun next(): Runnable = fire

    fun isRunning() = running

    fun start() {
        if (running) return
        running = true
        thread.postDelayed(fire, delay)
    }

    fun stop() {
        running = false
        thread.cancel(fire)
    }

    fun reset() {
        delay = firstDelayMs
        if (running) {
            thread.cancel(fire)
            thread.postDelayed(fire, delay)
        }
    }

    fun dispose() = stop()

    override fun toString() = "RetryTimer($name)"
}
