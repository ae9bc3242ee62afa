/*
 * doStart wraps doRun in a CoroutineTaskExecution tied to the task's thread; its finish step
 * reports done, or the error saved by errorFinish, unless cancelled. Start and cancel must run on
 * that thread.
 */
package rs.lib.mp.task

import rs.lib.mp.RsError

/**
 * Runs doRun() on a background coroutine, then finishes on the task's thread.
 */

abstract class ThreadTask : Task2() {
    private var pendingError: RsError? = null
    lateinit var execution: CoroutineTaskExecution

    private var wasDoneCalled = false

    open fun doRun() {
    }

    private fun threadRun() {
        doRun()
    }

    override fun doCancel() {
        threadController.assertThread()
        execution.cancel()
    }

    override fun doStart() {
        threadController.assertThread()
        execution = CoroutineTaskExecution(object: ExecutionBody() {

            override fun finish() {
                if (isCancelled) return
                val error = pendingError
                if (error == null) {
                    wasDoneCalled = true
                    done()
                }
                else {
                    // Calls the base errorFinish, because this class's override only stores the
                    // error.
                    super@ThreadTask.errorFinish(error)
                }
            }

            override fun run() {
                this@ThreadTask.threadRun()
            }

        })
        // Completion is posted back to this controller's thread.
        execution.thread = threadController
        execution.run()
    }

    // The error is only reported once the background work has completed
    override fun errorFinish(error: RsError) {
        pendingError = error
    }

}
