/*
 * Keeps the time already counted in accumulatedMs and the start of the running span in
 * runningSince, where -1 means stopped.
 */
package app.core2

/** Measures how long something takes; stopping keeps the time counted so far. */
class Stopwatch {
    private var accumulatedMs = 0L
    private var runningSince = -1L

    val elapsedMs: Long
        get() = accumulatedMs + if (runningSince >= 0) System.currentTimeMillis() - runningSince else 0L

    fun isRunning() = runningSince >= 0

    fun start() {
        if (runningSince < 0) runningSince = System.currentTimeMillis()
    }

    fun stop() {
        if (runningSince < 0) return
        accumulatedMs += System.currentTimeMillis() - runningSince
        runningSince = -1
    }

    fun reset() {
        accumulatedMs = 0L
        // The count goes to zero, but a running watch keeps running and counts from now.
        if (runningSince >= 0) runningSince = System.currentTimeMillis()
    }
}
