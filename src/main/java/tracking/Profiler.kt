package tracking

import platform.Logger

/** Logs the time since the previous mark. */
object Profiler {
    private var last = 0L

    @JvmStatic
    fun mark(label: String = "") {
        val now = System.currentTimeMillis()
        if (last != 0L) Logger.log("Profiler", "$label +${now - last} ms")
        last = now
    }
}
