package o6

/** A short report of the process state for the log. */
object Diagnostics {
    @JvmStatic
    fun getReport(): String {
        val rt = Runtime.getRuntime()
        val mb = 1024 * 1024
        return "memory: used=${(rt.totalMemory() - rt.freeMemory()) / mb}MB, max=${rt.maxMemory() / mb}MB, threads=${Thread.activeCount()}"
    }
}
