package rs.lib.mp.task

/** Work of a [ThreadTask]: [run] on a background thread, then [finish] back on the task's thread. */
abstract class ExecutionBody {
    abstract fun run()
    abstract fun finish()

    fun execute() = run()
    fun complete() = finish()
}
