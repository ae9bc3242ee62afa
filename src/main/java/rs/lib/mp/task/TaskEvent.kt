package rs.lib.mp.task

import m6.Action
import m6.ErrorReporter
import rs.lib.mp.event.Event

/**
 * Event dispatched by a task.
 */
open class TaskEvent(type: String) : Event(type) {
    companion object TaskEventCompanion {
        /**
         * Event dispatched when the task starts.
         */
        val startType: String
            get() = START

        /**
         * Event dispatched when progress of the task changes.
         */
        val progressType: String
            get() = PROGRESS

        /**
         * Event dispatched when the task fails.
         */
        val errorType: String
            get() = ERROR

        /**
         * Event dispatched after the task finishes action.
         */
        val finishType: String
            get() = FINISH

        /**
         * Event dispatched when label of the task is changed.
         */
        val labelChangeType: String
            get() = LABEL_CHANGE

        private const val START = "start"
        private const val PROGRESS = "progress"
        private const val ERROR = "error"
        private const val FINISH = "finish"
        private const val LABEL_CHANGE = "labelChange"
    }

    /**
     * An explicitly set target wins over the one held by Event.
     */
    override var target: Any? = null
        get() {
            return field ?: super.target
        }
    /**
     * Returns the target as a task.
     */
    @Suppress("UNCHECKED_CAST")
    open fun getTask(): Task2 {
        // This throws if the target is null or not a Task2.
        return target as Task2
    }

    val task: Task2
        @JvmName("taskProperty") get() = getTask()

    /**
     * Units progress amount.
     */
    var units: Int = 0

    /**
     * Units number total for relative progress displaying.
     */
    var totalUnits: Int = 0

    /**
     * Number of pending asynchronous responses; the dispatch callback runs when it is zero.
     */
    var pendingAsyncResponseCount: Int = 0

    var dispatchCallback: Action? = null

    /**
     * Callback to retry or finish the task after an error.
     */
    interface ErrorRetryCallback {
        fun onRetryOrFinish(shouldRetry: Boolean, keepState: Boolean)
    }

    var errorRetryCallback: ErrorRetryCallback? = null
    /**
     * Once marked, the flag cannot be cleared.
     */
    var isErrorHandled = false
        private set
    fun markErrorHandled() {
        isErrorHandled = true
    }

    /**
     * With responses still pending, the callback is left to decrementPendingAsyncResponse().
     */
    override fun doDispatchComplete() {
        // the callback runs only when no asynchronous responses are pending
        if (pendingAsyncResponseCount == 0) {
            val handler = dispatchCallback ?: return
            handler.run()
        }
    }

    /**
     * A count below zero is reported, not prevented. The callback runs only once the event is
     * marked dispatched and the count is exactly zero.
     */
    fun decrementPendingAsyncResponse() {
        --pendingAsyncResponseCount
        if (pendingAsyncResponseCount < 0) {
            ErrorReporter.report(IllegalStateException("this.pendingAsyncResponseCount=$pendingAsyncResponseCount"))
        }
        if (myIsDispatched && pendingAsyncResponseCount == 0) {
            val handler = dispatchCallback ?: return
            handler.run()
        }
    }
}
