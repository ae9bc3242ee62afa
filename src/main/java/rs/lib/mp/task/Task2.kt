package rs.lib.mp.task

import m6.Action
import common.BuildConfig
import core.DebugLog
import m6.ErrorReporter
import platform.Platform
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventSignal
import rs.lib.mp.thread.ThreadController

/**
 * Unit of asynchronous work.
 */
abstract class Task2 {
    /**
     * Optional task name, returned by toString() when set.
     */
    var name: String? = null

    /**
     * Task label; changing it dispatches [onLabelChangeSignal].
     */
    var label: String? = null
        set(value) {
            // The event is dispatched on every assignment, even when the value is unchanged.
            field = value
            val e = TaskEvent(TaskEvent.labelChangeType)
            e.target = this
            onLabelChangeSignal.dispatch(e)
        }

    /**
     * Whether the task reports progress.
     */
    var progressable = true

    /**
     * Error RsError that caused task fail.
     */
    var error: RsError? = null
        protected set

    /**
     * Error event dispatched by the task on error.
     */
    var errorEvent: TaskEvent? = null
        protected set

    /**
     * Whether the user may cancel the task.
     */
    var userCanCancel = false

    /**
     * If false, cancel() throws.
     */
    var isCancellable = true

    /**
     * If true, errors are dispatched to listeners which may retry the task.
     */
    var userCanRetryAfterError = false

    /**
     * True once cancel() has been called.
     */
    var isCancelled = false
        protected set

    /**
     * Set to true if task supports restart (start() allowed after finish).
     */
    var isRestartAllowed = false

    /**
     * Whether the task is needed; evaluated on start.
     */
    protected var isNeed = true

    /**
     * True when the task has finished.
     */
    var isFinished = false
        protected set

    /**
     * Means that task was started and not yet finished or cancelled.
     */
    var isRunning = false
        protected set

    /**
     * Enables log() output.
     */
    var isLogEnabled = false

    /**
     * Task total number in progress.
     */
    var totalUnits: Int = 0
        protected set

    /**
     * Task number in progress.
     */
    var units: Int = 0
        protected set

    /**
     * Stack captured at construction, for debugging.
     */
    @Suppress("LeakingThis")
    var constructionStack: Exception = Exception()

    /**
     * Dispatched when the task starts.
     */
    @JvmField
    var onStartSignal = EventSignal<Event>()

    /**
     * Progress signal - fires every progress change.
     */
    @JvmField
    var onProgressSignal = EventSignal<Event>()

    /**
     * Signal dispatched when label of the task is changed.
     */
    @JvmField
    var onLabelChangeSignal = EventSignal<Event>()

    /**
     * Signals that task is finished.
     */
    @JvmField
    var onFinishSignal = EventSignal<Event>()

    /**
     * Dispatched on error, giving listeners a chance to call retry() before the task finishes.
     */
    @JvmField
    var onErrorSignal = EventSignal<Event>()

    /**
     * Identifier derived from hashCode().
     */
    val uin by lazy { hashCode() }

    /**
     * [Callback] allows listen when task is finished.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    fun interface OnFinishCallback {
        fun onFinish(event: TaskEvent)
    }

    @JvmField
    var onFinishCallback: OnFinishCallback? = null

    /**
     * Function form of [onFinishCallback].
     */
    var onFinishCallbackFun: ((event: TaskEvent) -> Unit)? = null
        set(value) {
            if (field == value) return
            field = value

            // This replaces any OnFinishCallback set directly, and assigning null clears it.
            onFinishCallback = value?.let { callback ->
                OnFinishCallback { event ->
                    callback(event)
                }
            }
        }

    /**
     * Parent task.
     */
    var parent: Task2? = null
        private set

    var startMs: Long = 0
        private set
    /**
     * A retry is honoured only while an error is set. Otherwise the task is finished unless it
     * already is.
     */
    val errorRetryCallback: TaskEvent.ErrorRetryCallback = object : TaskEvent.ErrorRetryCallback {
        override fun onRetryOrFinish(shouldRetry: Boolean, keepState: Boolean) {
            if (shouldRetry) {
                val error = error
                if (error == null) {
                    DebugLog.log("Task.retry() skipped, task=${this@Task2}")
                } else {
                    retry(keepState)
                }
            } else if (!isFinished) {
                finish()
            }
        }
    }

    val isSuccess: Boolean
        get() = isFinished && error == null && !isCancelled

    protected var isDisposed = false

    protected open fun doRetry(keepState: Boolean) {}
    protected open fun doCancel() {}

    /**
     * True if the task is needed.
     */
    val need: Boolean
        get() = if (isRunning) isNeed else doNeed()

    /**
     * Determines whether action represented by task is necessary.
     *
     * @return `true` if action represented by task is necessary.
     */
    protected open fun doNeed(): Boolean {
        return true
    }

    /**
     * Child tasks.
     */
    val children = mutableListOf<Task2>()

    /**
     * Thread controller the task runs on.
     */
    var threadController: ThreadController =
        Platform.findThreadController() ?: Platform.defaultThreadController()
        protected set

    /**
     * Called when the task is disposed.
     */
    protected open fun doDispose() {

    }

    /**
     * Called when progress changes.
     */
    protected fun doProgress(progress: Float, total: Float) {

    }

    constructor() {}

    /**
     * Cancels the task if it is running and disposes it.
     */
    fun dispose() {
        // Cancelling first lets doCancel() and finish() run before disposal.
        if (isRunning) cancel()
        if (isInsideStart) {
            // disposal is deferred until start() returns
            isDisposePending = true
            return
        }
        disposeImpl()
    }

    private var isDisposePending = false
    private var isInsideStart = false
    private fun disposeImpl() {
        // A second dispose throws only in DEBUG builds. Elsewhere doDispose() runs again.
        if (isDisposed && BuildConfig.DEBUG) {
            throw RuntimeException("task is already disposed, this=$this")
        }
        isDisposed = true
        doDispose()
        children.clear()
        parent = null
    }

    fun addChild(task: Task2) {
        children.add(task)
        task.parent = this;
    }

    fun hasName(): Boolean {
        return this.name != null
    }

    fun removeChild(child: Task2?) {
        if (child == null) {
            return
        }
        // A missing child is reported, but its parent is still cleared.
        if (!children.remove(child)) {
            ErrorReporter.report(IllegalStateException("child not found, parent=$this, child=$child"))
        }
        child.parent = null
    }

    fun runWhenFinished(callback: (task: Task2) -> Unit) {
        // An already finished task gets the callback synchronously.
        if (isFinished) {
            callback(this)
        } else {
            onFinishSignal.listen {
                callback(this)
            }
        }
    }

    /**
     * Reruns task after an error, clearing the error state.
     */
    fun retry(keepState: Boolean) {
        // Retry restores the running state without a new start event and without resetting
        // startMs.
        error = null
        errorEvent = null
        isRunning = true
        isFinished = false
        doRetry(keepState)
    }

    /**
     * Called when the task is done with errors.
     */
    open fun errorFinish(error: RsError) {
        log("errorFinish: $error")
        this.error = error
        processError(error)
    }

    fun errorFinishThreadSafe(error: RsError) {
        // This runs errorFinish() through the task's thread controller instead of on the calling
        // thread.
        threadController.runInThread { errorFinish(error) }
    }

    /**
     * Called on finish, if the task is needed.
     */
    protected open fun doFinish(e: TaskEvent) {

    }

    protected abstract fun doStart()

    /**
     * Finishes the task successfully, clearing any error.
     */
    fun done() {
        // The error is cleared first, so a failed task completed through done() counts as a
        // success.
        error = null
        if (isFinished) {
            val errorReporter = ErrorReporter
            errorReporter.setString("Task.name", name)
            errorReporter.setBoolean("isCancelled", isCancelled)
            errorReporter.setBoolean("isError", error != null)
            errorReporter.setString("task", toString())
            errorReporter.report(IllegalStateException("Task.done() skipped because of isFinished==true"))
            return
        }
        finish()
    }

    /**
     * Logs a message when logging is enabled.
     */
    protected open fun log(message: String) {
        if (isLogEnabled == false) return
        DebugLog.log("${super.toString()}::$message")
    }

    fun start() {
        // Restarting a started task throws only in STRICT builds. Otherwise it is reported and
        // start proceeds.
        if (isStarted && !isRestartAllowed) {
            val errorReporter = ErrorReporter
            errorReporter.setString("Task.name", name)
            errorReporter.setBoolean("isCancelled", isCancelled)
            errorReporter.setBoolean("isError", error != null)
            errorReporter.setString("task", toString())
            val exc = IllegalStateException("Task has already been started")
            if (BuildConfig.STRICT) {
                throw exc
            } else {
                errorReporter.report(exc)
            }
        }

        threadController.checkThread()
        if (BENCH_ALL_TASKS_TIME) {
            DebugLog.log("Task.start(), $this")
        }

        startMs = Platform.now()
        error = null
        isCancelled = false
        // The fields are reset before need is read. The getter then calls doNeed(), because
        // isRunning is still false here.
        if (isFinished) isFinished = false
        isNeed = need
        // This local shadows the isStarted property. It only records whether doStart() should run,
        // which is the freshly computed isNeed.
        val isStarted = isNeed
        isRunning = true

        // While this flag is set, dispose() is deferred and finish() dispatches the start event
        // itself, so doStart() may finish or dispose synchronously.
        isInsideStart = true
        if (isStarted) {
            doStart()
        }

        // If doStart() already finished synchronously, finish() has cleared isRunning and sent the
        // start event, so it is not sent twice here.
        if (isRunning) {
            val e = TaskEvent(TaskEvent.startType)
            e.target = this
            onStartSignal.dispatch(e)
        }

        isInsideStart = false
        // An unneeded task finishes right after its start event. doFinish() is skipped because
        // isNeed is false.
        if (!isNeed) {
            finish()
        }

        // This runs a dispose() that was requested during doStart(), after all start-time events
        // have been dispatched.
        if (isDisposePending) disposeImpl()
    }

    /**
     * True if the task is running or has finished.
     */
    val isStarted: Boolean
        get() = isRunning || isFinished

    /**
     * Re-dispatches a child task's error event as this task's error.
     */
    protected fun retranslateOnError(childEvent: TaskEvent) {
        // This holds the child's dispatch callback until this task's error event completes.
        // Example: the count goes 0→1, the child's dispatch completes with 1 and skips its
        // callback, and the decrement below brings it to 0 and runs it.
        childEvent.pendingAsyncResponseCount = childEvent.pendingAsyncResponseCount + 1

        val e = TaskEvent(TaskEvent.errorType)
        error = (childEvent.getTask().error)
        errorEvent = e
        e.target = this
        e.errorRetryCallback = ChildErrorRetryCallback(childEvent)
        e.dispatchCallback = object : Action {
            override fun run() {
                if (e.isErrorHandled) {
                    childEvent.markErrorHandled()
                }
                childEvent.decrementPendingAsyncResponse()
            }
        }
        onErrorSignal.dispatch(e)

    }

    @Suppress("MemberVisibilityCanBePrivate")
    fun progress(units: Int, totalUnits: Int) {
        this.units = units
        this.totalUnits = totalUnits
        doProgress(units.toFloat(), totalUnits.toFloat())
        val e = TaskEvent(TaskEvent.progressType)
        e.target = this
        e.units = units
        e.totalUnits = totalUnits
        onProgressSignal.dispatch(e)
    }

    protected fun finish() {
        if (isFinished) {
            ErrorReporter.report(IllegalStateException("Task.finish(), already finished, name=$name"))
            return
        }

        if (isInsideStart) {
            // finish was called from within start(), so the start event is dispatched here
            val startEvent = TaskEvent(TaskEvent.startType)
            startEvent.target = this
            onStartSignal.dispatch(startEvent)
        }

        // The task is marked finished even if the check below rejects the call, so a later
        // finish() is reported as a duplicate.
        isFinished = true

        // A cancelled task may finish without running; any other non-running task is reported
        // instead.
        if (!isRunning && !isCancelled) {
            ErrorReporter.report(IllegalStateException("Task.finish(), Task has not been started or started for the second time, name=$name"))
            return
        }
        isRunning = false

        val finishEvent = TaskEvent(TaskEvent.finishType)
        finishEvent.target = this
        finishEvent.errorRetryCallback = errorRetryCallback
        // If doFinish() throws, the exception is reported and rethrown, so neither the callback
        // nor onFinishSignal fires.
        if (isNeed) {
            try {
                doFinish(finishEvent)
            } catch (e: Exception) {
                ErrorReporter.report(e)
                throw e
            }
        }
        if (BENCH_ALL_TASKS_TIME) {
            DebugLog.log("Task.finish() $this, time=${Platform.now() - startMs}")
        }
        // The callback runs before the signal listeners and is cleared, so it fires at most once
        // per set.
        onFinishCallback?.onFinish(finishEvent)
        onFinishCallback = null
        onFinishSignal.dispatch(finishEvent)
    }

    private fun processError(error: RsError) {
        // Without retry support, an error finishes the task at once and no error event is sent.
        if (!userCanRetryAfterError) {
            finish()
            return
        }

        // 如果当前没有监听器则直接完成
        if (!onErrorSignal.hasListeners()) {
            finish()
        }

        // 利用 dispatchCallback 实现：如果没有“明确的下一步”，就 finish()
        val errEvent = TaskEvent(TaskEvent.errorType)
        // This finishes only if no listener marked the error handled and nothing has already
        // finished the task.
        errEvent.dispatchCallback = Action {
            if (!errEvent.isErrorHandled && isRunning) {
                finish()
            }
        }

        errEvent.target = this
        errEvent.errorRetryCallback = errorRetryCallback
        errorEvent = errEvent
        onErrorSignal.dispatch(errEvent)
    }

    override fun toString(): String {
        return name ?: super.toString()
    }

    // The setter forms Kotlin callers write.
    @JvmName("setNameForm")
    fun setName(value: String?) { name = value }
    @JvmName("setRestartAllowedForm")
    fun setRestartAllowed(value: Boolean) { isRestartAllowed = value }
    @JvmName("setOnFinishCallbackFunForm")
    fun setOnFinishCallbackFun(value: ((event: TaskEvent) -> Unit)?) { onFinishCallbackFun = value }

    /**
     * This must be called on the task's thread. A non-running task is only flagged cancelled, and
     * finish() is not called.
     */
    fun cancel() {
        threadController.checkThread()
        if (!isCancellable) {
            throw IllegalStateException("This task does not support cancel()")
        }
        if (isCancelled) {
            return
        }
        isCancelled = true
        if (!isRunning) return
        doCancel()
        finish()
    }

    companion object TaskCompanion {
        @JvmField
        var BENCH_ALL_TASKS_TIME = false
        const val PARALLEL = "parallel"
        const val SUCCESSIVE = "successive"
    }
}
