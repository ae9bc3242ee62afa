package rs.lib.mp.task

/**
 * Runs at most concurrencyLimit child tasks at the same time, the rest wait for their turn.
 */
class ThrottledCompositeTask
/**
 * @param concurrencyLimit is the maximum number of tasks working simultaneously.
 * */
    (
    private var concurrencyLimit: Int) : CompositeTask() {

    private val waitingTasks = ArrayList<Task2>()

    /**
     * If concurrency limit not reached then add task to the work queue.
     * If limit reached queue task.
     */
    fun addTask(task: Task2) {
        // The limit is checked against the children list, not the pool.
        threadController.assertThread()
        if (children.size < concurrencyLimit) {
            add(task, false)
        } else {
            waitingTasks.add(task)
        }
    }

    /**
     * When one of the child tasks finishes, add the next waiting task.
     */
    override fun doChildFinish(childTask: Task2) {
        if (waitingTasks.isEmpty()) {
            return
        }
        // Waiting tasks are released in the order they were queued, one for each finished child.
        val queuedTask = waitingTasks.removeAt(0)
        add(queuedTask, false)
    }
}
