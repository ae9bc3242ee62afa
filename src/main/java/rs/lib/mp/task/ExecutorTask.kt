package rs.lib.mp.task

import java.util.concurrent.Executor
import m6.Action
import rs.lib.mp.RsError

/**
 * Runs doRun() with the given executor, then finishes the task on its thread.
 */

abstract class ExecutorTask<T>(private val executor: Executor) : Task2() {
    private val task = Runnable { runAndFinish(this) }

    private fun runAndFinish(executorTask: ExecutorTask<*>) {
        // A task cancelled before the executor reaches it skips doRun() entirely.
        if (executorTask.isCancelled) return
        try {
            executorTask.doRun()
        } catch (e: Exception) {
            // A failed run, such as a save to a full disk, finishes the task with its error.
            executorTask.errorFinishThreadSafe(RsError("error", "Task failed", e.toString()))
            return
        }
        executorTask.threadController.postAction(object : Action {
            override fun run() {
                // The task may have been cancelled or failed while this action was queued, so
                // done() is not called twice.
                if (executorTask.isFinished) return
                executorTask.done()
            }
        })
    }

    override fun doStart() {
        executor.execute(task)
    }

    protected abstract fun doRun()

}
