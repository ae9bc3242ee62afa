/*
 * An event named newTask that carries the wrapped task.
 */
package rs.lib.mp.task

class WrapperTask(private val wrapped: Task2) : TaskEvent(TASK_NAME) {

    override fun getTask(): Task2 = wrapped

    companion object {
        private const val TASK_NAME = "newTask"
    }
}
