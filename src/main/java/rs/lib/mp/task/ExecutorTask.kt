package rs.lib.mp.task

import java.util.concurrent.Executor
import m6.Action

/**
 * Runs doRun() with the given executor, then finishes the task on its thread.
 */

abstract class ExecutorTask<T>(private val executor: Executor) : Task2() {
    private val task = Runnable { runAndFinish(this) }

    private fun runAndFinish(executorTask: ExecutorTask<*>) {
        // A task cancelled before the executor reaches it skips doRun() entirely.
        if (executorTask.isCancelled) return
        executorTask.doRun()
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
