/*
 * Starting runs the callback, then finishes the task in that call.
 */
package rs.lib.mp.task

class FunctionTask(private val callback: () -> Unit) : Task2() {
    override fun doStart() {
        callback()
        done()
    }
}
