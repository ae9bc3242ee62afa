package rs.lib.mp.task

import rs.lib.mp.thread.ThreadController

/** Makes the task to run on another thread; called on that thread. */
fun interface TaskBuilder {
    fun build(): Task2?
}

/**
 * Runs a task that belongs to another thread ([target]) as a task of the calling thread: the task is
 * started (or first built by a [TaskBuilder]) on [target], and this task finishes on its own thread
 * with the inner task's error, if any. Cancelling this task cancels the inner one on [target].
 */
open class ThreadSwitchTask private constructor(
    private val target: ThreadController,
    private var task: Task2?,
    private val builder: TaskBuilder?,
) : Task2() {
    constructor(task: Task2, name: String? = null) : this(task.threadController, task, null) {
        this.name = name
    }

    constructor(target: ThreadController, builder: TaskBuilder) : this(target, null, builder)

    /** When false, the inner task starts at once if it belongs to the calling thread. */
    var isAsync = true
        private set

    fun setAsync(value: Boolean) {
        isAsync = value
    }

    /** The inner task, once known. */
    fun getTask(): Task2? = task

    override fun doStart() {
        val home = threadController
        val run = Runnable {
            val t = task ?: builder?.build()
            task = t
            if (t == null || t.isFinished) {
                home.post { onInnerFinish(t) }
                return@Runnable
            }
            t.onFinishSignal.addOnce { home.post { onInnerFinish(t) } }
            if (!t.isRunning) t.start()
        }
        if (isAsync) target.post(run) else target.execute(run)
    }

    private fun onInnerFinish(t: Task2?) {
        if (isFinished || !isRunning) return
        val error = t?.error
        if (error != null) errorFinish(error) else done()
    }

    override fun doCancel() {
        val t = task ?: return
        target.post { if (t.isRunning && t.isCancellable) t.cancel() }
    }
}

/** A task built later, on [thread], by [builder]. */
class DeferredTask(thread: ThreadController, builder: TaskBuilder) : ThreadSwitchTask(thread, builder)
