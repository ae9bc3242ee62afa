package rs.lib.mp.task

import platform.Platform
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import rs.lib.mp.thread.ThreadController

class CoroutineTaskExecution(val runnable: ExecutionBody) {
    var thread: ThreadController = Platform.getThreadController()
    lateinit var job: Deferred<Unit>

    fun cancel() {
        thread.assertThread()
        // job is assigned by run() on the calling thread, so a cancel after run() always reaches it.
        if (this::job.isInitialized) {
            job.cancel()
        }
    }

    private var running = false

    fun run() {
        job = GlobalScope.async(Dispatchers.Default) {
            runnable.execute()
        }
        GlobalScope.launch(Dispatchers.Default) {
            // If job was cancelled, await throws CancellationException and the completion below is
            // never posted.
            job.await()
            if (!running) {
                // Finish back on the task's thread
                thread.post {
                    runnable.complete()
                }
            }
        }
    }
}
