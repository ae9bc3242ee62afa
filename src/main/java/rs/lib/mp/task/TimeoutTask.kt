package rs.lib.mp.task

/**
 * Runs [task] but waits for it at most [timeoutMs]: if the task finishes first, this task finishes
 * with the task's error, if any; at the timeout this task finishes successfully and the task goes on
 * running on its own.
 */
class TimeoutTask(private val timeoutMs: Long, val task: Task2) : Task2() {
    private val timeout = Runnable { if (isRunning) done() }

    override fun doStart() {
        task.onFinishSignal.addOnce {
            threadController.cancel(timeout)
            if (isRunning) {
                val error = task.error
                if (error != null) errorFinish(error) else done()
            }
        }
        threadController.postDelayed(timeout, timeoutMs)
        if (!task.isStarted) task.start()
    }

    override fun doCancel() {
        threadController.cancel(timeout)
        if (task.isRunning) task.cancel()
    }
}
