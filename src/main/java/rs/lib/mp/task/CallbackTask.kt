/*
 * Starting passes the task to its optional listener without finishing it.
 */
package rs.lib.mp.task

class CallbackTask(private val listener: Listener? = null) : Task2() {


    override fun doStart() {
        listener?.onStart(this)
    }

    interface Listener {
        fun onStart(task: CallbackTask)
    }
}
