package rs.lib.mp.task

/** Passes a parent's retry-or-finish decision on to the child task whose error the parent relayed. */
class ChildErrorRetryCallback(private val childEvent: TaskEvent) : TaskEvent.ErrorRetryCallback {
    override fun onRetryOrFinish(shouldRetry: Boolean, keepState: Boolean) {
        checkNotNull(childEvent.errorRetryCallback).onRetryOrFinish(shouldRetry, keepState)
    }
}
