/*
 * Runs a changing set of child tasks and finishes once none are left to run. add() gets to this
 * task's thread and then calls addThreadSafe(), which stores the child's params in taskDataMap
 * keyed by uin. It then puts the child in the pool, which holds children that are started or about
 * to start, or in the queue, which holds successive children waiting their turn. Child signals are
 * handled through posted callbacks: on finish the child leaves the pool, and validatePool() either
 * moves the next queued task in or calls done(). doStart() copies the pool into startQueue and
 * starts one child per thread turn. The pool, queue and taskDataMap are shared by all of these
 * paths, and validatePool() and addToPool() assert that they run on this task's thread.
 */
package rs.lib.mp.task

import util.StringUtil
import m6.ErrorReporter
import platform.Platform
import rs.lib.mp.event.EventSignal

/**
 * A task which consists from dynamically filling pool of subtasks.
 * When all subtasks done this task done too.
 */
open class CompositeTask : Task2() {

    /**
     * In watcher mode children are not started by this task, finished children are removed
     * and adding a task starts this task again.
     */
    var isWatcher: Boolean = false

    /**
     * If it is true, tasks added to the pool are logged.
     */
    private var isDebugChildTracking = false

    /**
     * It is not finished children pool.
     */
    internal var pool: MutableList<Task2> = ArrayList()

    /**
     * Task here wait for their turn to run.
     */
    private var queue: MutableList<Task2> = ArrayList()

    /**
     * children task parameters
     */
    internal var taskDataMap = HashMap<Int, HashMap<String, String?>?>()

    /**
     * Signal dispatches when a pool task has been started and is still running.
     * The task is dispatched wrapped into a WrapperTask instance.
     */
    private val onNewTaskSignal = EventSignal<WrapperTask>()
    /**
     * lateinit because the function posts itself again, so it can only be assigned in init after
     * the property exists.
     */
    private lateinit var processStartQueue: () -> Unit

    /**
     * Number of finished children.
     */
    internal var finishedTaskCount = 0

    /**
     * task queued at start up
     */
    private var startQueue: MutableList<Task2>? = null

    /**
     * While this is true initialization of subtasks occurs.
     * Tasks added to the pool are not started until init finished.
     */
    private var isInitializing = false

    init {

        // Starts one pool task per turn and then posts itself again to this task's thread
        // controller. Each start therefore runs in its own turn. It stops once this task finishes.
        processStartQueue = fun() {
            val queue = startQueue ?: return
            if (queue.size == 0) {
                return
            }
            val task = queue.removeAt(0)
            // Watchers never start children here. A child that was already started or finished
            // elsewhere is skipped but still consumes its turn.
            if (!isWatcher && !task.isRunning && !task.isFinished) {
                startPoolTask(task)
            }
            if (isFinished) {
                return
            }
            // After the last entry of the snapshot is handled, validatePool() moves a queued task
            // in, or finishes this task if the pool has emptied in the meantime.
            if (queue.size == 0) {
                validatePool()
                return
            }

            if (isFinished) {
                return
            }
            threadController.post(processStartQueue)
        }
    }

    /**
     * A start from a child that is not in the pool is only reported. Nothing else is changed.
     */
    private val onChildStart = { ev: rs.lib.mp.event.Event? ->
        val e = ev as TaskEvent
        val task = e.getTask()
        if (pool.indexOf(task) == -1) {
            ErrorReporter.report(IllegalStateException("Task started, but it does not belong to myPool"))
        }
    }

    /**
     * Outside debug builds, progress events that arrive while the thread controller is busy are
     * dropped. Otherwise the recount is posted to this task's thread controller instead of being
     * done in the child's callback.
     */
    private val onChildProgress = handler@{ ev: rs.lib.mp.event.Event? ->
        if (!Platform.debug) {
            if (threadController.isBusy) {
                return@handler
            }
        }
        val map = fun() {
            if (isDisposed) {
                ErrorReporter.report(IllegalStateException("CompositeTask.onChildProgress(), task has been disposed already"))
                return
            }
            updateProgress()
        }
        threadController.post(map)
    }

    /**
     * The label is recomputed in a later turn on this task's thread controller, the same way
     * progress is.
     */
    private val onChildLabelChange = { e: rs.lib.mp.event.Event? ->
        threadController.post(fun() {
            updateLabel()
        })
    }

    /**
     * A child that has an error and whose params contain KEY_SKIP_ERROR is not forwarded. A child
     * with no params entry is reported, but its error is still forwarded.
     */
    private val onChildError = handler@{ ev: rs.lib.mp.event.Event? ->
        val e = ev as TaskEvent
        val task = e.getTask()
        val data = taskDataMap[task.uin]

        if (data == null) {
            ErrorReporter.report(IllegalStateException("CompositeTask.onChildError(), data is null, task=$task"))
        } else if (task.error != null) {
            if (data.containsKey(KEY_SKIP_ERROR)) {
                return@handler
            }
        }
        // Raising the child event's pending count holds the child's error handling open until this
        // task's listeners have answered. dispatchCallback lowers the count again on the child's
        // thread.
        e.pendingAsyncResponseCount = e.pendingAsyncResponseCount + 1
        threadController.post(fun() {

            /**
             * Forward the child task error to the listeners of this task
             */
            val errorEventNew = TaskEvent(TaskEvent.errorType)
            errorEventNew.target = this
            // This task takes on the child's error and error event before dispatching, so its
            // listeners see the child's error as its own.
            this@CompositeTask.error = task.error
            errorEvent = errorEventNew
            errorEventNew.dispatchCallback = object: m6.Action {
                override fun run() {
                    // The handled flag is read on this task's thread and then applied to the
                    // child's event on the child's own thread.
                    val handled = errorEventNew.isErrorHandled
                    task.threadController.post(fun() {
                        if (handled) {
                            e.markErrorHandled()
                        }
                        e.decrementPendingAsyncResponse()
                    })
                }
            }
            // Retry or finish decisions made by this task's listeners are passed on to the child
            // event's own callback. checkNotNull throws if the child event has none.
            errorEventNew.errorRetryCallback = object: TaskEvent.ErrorRetryCallback {
                override fun onRetryOrFinish(retry: Boolean, finish: Boolean) {
                    task.threadController.post(fun() {
                        val callback = e.errorRetryCallback
                        checkNotNull(callback).onRetryOrFinish(retry, finish)
                    })
                }
            }
            onErrorSignal.dispatch(errorEventNew)
        })
    }

    private val onChildFinish = { ev: rs.lib.mp.event.Event? ->
        val e = ev as TaskEvent
        val task: Task2 = e.getTask()
        threadController.post(fun() {
            // Listeners are removed before anything else, so this child sends no more events even
            // if one of the early returns below is taken.
            removeActiveTaskListeners(task)
            if (isWatcher) {
                removeChild(task)
            }
            if (isDisposed) {
                ErrorReporter.report(IllegalStateException("CompositeTask.onChildFinish(), task has been disposed already"))
                return
            }
            // The params are taken out and removed before the pool lookup, so they are gone even
            // when the child is not found.
            val uin = task.uin
            val data = taskDataMap[uin]
            taskDataMap.remove(uin)
            var n:Int = pool.indexOf(task)
            // A child missing from the pool is ignored once this task has finished, because
            // doFinish() may already have emptied the pool. Otherwise the case is reported with
            // tags.
            if (n == -1) {
                if (isFinished) {
                    return
                }
                val r = ErrorReporter.Companion
                r.setTag("task.name", task.name)
                r.setTag("name", name)
                r.setFlag("cancelled", isCancelled)
                r.setFlag("this.disposed", isDisposed)
                r.report(IllegalStateException("CompositeTask.onChildFinish(), task not found in pool"))
                return
            }
            pool.removeAt(n)
            finishedTaskCount++
            if (isCancelled) {
                return
            }

            if (data != null) {
                val taskError = task.error
                // A child error without KEY_SKIP_ERROR finishes this task with that error, except
                // in watcher mode. Otherwise the next queued task is pulled in first, and then the
                // doChildFinish() hook runs.
                if (!data.containsKey(KEY_SKIP_ERROR) && !isWatcher && taskError != null) {
                    errorFinish(taskError)
                    return
                }
                validatePool()
                doChildFinish(task)
            } else {
                val r = ErrorReporter.Companion
                r.setTag("task.name", this.name)
                r.setTag("childTask.name", task.name)
                r.setInt("childTask.hashCode", task.hashCode())
                r.setInt("childTask.uin", task.uin)
                // Params should exist for every pooled child, so a missing entry is thrown rather
                // than reported, after the reporter has been tagged.
                throw IllegalStateException("data is null")
            }
        })
    }

    override fun toString(): String {
        var result = "CompositeTask, name=" + name
        if (pool.size == 0) {
            result += ", no children"
        } else {
            for (child in pool) {
                // Each child's string is put on its own indented line.
                result += StringUtil.indent("\nchild=" + child)
            }
        }
        return result
    }

    private fun addThreadSafe(task: Task2?, taskData: HashMap<String, String?>) {
        if (task == null) {
            ErrorReporter.report(IllegalStateException("CompositeTask.add(), task missing, task"))
            return
        }
        // A child that has already finished is dropped silently and gets no params entry.
        if (task.isFinished) {
            return
        }
        val mode = taskData[KEY_MODE]
        val isParallel = "parallel" == mode
        val isSuccessive = "successive" == mode
        // The mode must be exactly "parallel" or "successive". Any other value, including null,
        // throws.
        if (!isParallel && !isSuccessive) {
            val r = ErrorReporter.Companion
            r.setTag("mode", mode)
            throw IllegalArgumentException("CompositeTask.add(), unexpected mode")
        }

        taskDataMap[task.uin] = taskData

        addChild(task)
        // A child that is already running goes straight into the pool even in successive mode,
        // because it is already working.
        if (task.isRunning || isParallel/* start adding parallel task immediately*/) {
            if (pool.indexOf(task) != -1) {
                val r = ErrorReporter.Companion
                r.setTag("", task.toString())
                r.setTag("this", this.toString())
                r.report(IllegalStateException("CompositeTask.add(), task is added to the pool for the second time"))
            }
            addToPool(task)
        } else if (isSuccessive) {
            // A successive child enters the pool only when the pool is empty; any pooled child,
            // parallel ones included, holds it in the queue. For example, A goes to an empty pool
            // as [A], then B waits as queue [B]. When A finishes, validatePool() moves B into the
            // pool.
            if (pool.size == 0) {
                addToPool(task)
            } else {
                queue.add(task)
            }
        }

        updateProgress()
        updateLabel()
        // A watcher that is not running restarts on each add. isFinished is cleared first so that
        // start() runs again.
        if (isWatcher && !isRunning) {
            if (isFinished) {
                isFinished = false
            }
            start()
        }
        validatePool()
    }

    private fun addToPool(task: Task2) {
        threadController.assertThread()
        if (isDebugChildTracking) {
            log("addToPool(), task=" + task + ", this=" + this)
        }
        if (task.isFinished) {
            ErrorReporter.report(IllegalStateException("task is finished: $task, skipped"))
            return
        }
        pool.add(task)
        addActiveTaskListeners(task)
        // A child starts here only if this task is running, is not a watcher, and is not inside
        // doInit(). Children pooled during doInit() are started by doStart() through startQueue.
        if (isRunning && !isWatcher && !task.isRunning && !isInitializing) {
            startPoolTask(task)
        }
        updateProgress()
    }

    /**
     * Unlistens the same five handlers that addActiveTaskListeners() registers, so after this call
     * a removed child can no longer change this task.
     */
    internal fun removeActiveTaskListeners(task: Task2) {
        task.onStartSignal.unlisten(onChildStart)
        task.onProgressSignal.unlisten(onChildProgress)
        task.onLabelChangeSignal.unlisten(onChildLabelChange)
        task.onErrorSignal.unlisten(onChildError)
        task.onFinishSignal.unlisten(onChildFinish)
    }

    private fun addActiveTaskListeners(task: Task2) {
        task.onStartSignal.listen(onChildStart)
        task.onProgressSignal.listen(onChildProgress)
        task.onLabelChangeSignal.listen(onChildLabelChange)
        task.onErrorSignal.listen(onChildError)
        task.onFinishSignal.listen(onChildFinish)
    }

    /**
     * The wrapped task is dispatched only if the child is still running after start(). A child
     * that finished while starting is not announced.
     */
    private fun startPoolTask(task: Task2) {
        task.start()
        if (!task.isRunning) {
            /**
             * task could be done already, no need to add to new task signal
             */
            return
        }
        val wrap = WrapperTask(task)
        onNewTaskSignal.dispatch(wrap)
    }

    /**
     * Takes the label of the first pooled child that has a non-null one. If no child has a label,
     * the current label is left as it was rather than cleared.
     */
    internal fun updateLabel() {
        if (pool.size == 0) {
            label = null
            return
        }
        for (child in pool) {
            val label = child.label
            if (label != null) {
                this.label = label
                break
            }
        }
    }

    /**
     * Sums units and totalUnits over the children whose units are not NaN and whose total is
     * non-zero. For example, A at 3/10 and B at 5/0 give progress(3, 10), and an empty pool gives
     * progress(0, 0).
     */
    internal fun updateProgress() {
        if (pool.size == 0) {
            progress(0, 0)
            return
        }
        var progress = 0
        var total = 0
        for (child in pool) {
            val u = child.units
            val t = child.totalUnits
            if (!u.toFloat().isNaN() && t != 0) {
                progress += u.toInt()
                total += t
            }
        }
        progress(progress, total)
    }

    /**
     * When the pool is empty, moves the next queued task into the pool,
     * or finishes this task when nothing is left to run.
     */
    internal fun validatePool() {
        threadController.assertThread()
        if (pool.size == 0) {
            var task: Task2? = null
            // Queued tasks that have finished or been cancelled are thrown away through remove(),
            // until a usable task is found or the queue runs out.
            while (task == null && queue.size != 0) {
                task = queue.removeAt(0)
                // Skip tasks that are already finished or cancelled
                if (task.isFinished || task.isCancelled) {
                    remove(task)
                    task = null
                }
            }
            // With both the pool and the queue empty, this task is done. A second call after
            // finishing does nothing.
            if (task == null) {
                if (isFinished) {
                    return
                }
                done()
                return
            }
            if (pool.indexOf(task) != -1) {
                ErrorReporter.report(IllegalStateException("CompositeTask, task is added to the pool for the second time"))
            }
            // A cancelled task reports and returns without pooling the task it has already taken
            // out of the queue.
            if (isCancelled) {
                ErrorReporter.report(IllegalStateException("TEMPORARY. CompositeTask cancelled. Do not start next task."))
                return
            }
            addToPool(task)
        }
    }


    /**
     * Add task in parallel mode.
     */
    fun add(task: Task2) {
        add(task, false)
    }

    /**
     * Immediately cancels parallel (loading) tasks and removes queuedTask items from the queue.
     */
    override fun doCancel() {
        // The pool is swapped for a new list before its children are cancelled. Their listeners
        // are removed first, so their finish events no longer reach onChildFinish. Queued tasks
        // are dropped without being cancelled.
        if (pool.size != 0) {
            val poolCopy = pool
            pool = ArrayList<Task2>()
            for (t in poolCopy) {
                removeActiveTaskListeners(t)
                if (t.isCancellable) {
                    t.cancel()
                }
            }
        }
        queue = ArrayList<Task2>()
    }

    override fun doDispose() {
        // The pool, queue and params are emptied before the base class disposes.
        pool.clear()
        queue.clear()
        taskDataMap.clear()
        super.doDispose()
    }

    /**
     * When this task finished with an error or cancelled, the tasks left in the pool are cancelled
     * @param e - the event which caused the finish
     */
    override fun doFinish(e: TaskEvent) {
        threadController.assertThread()
        if (pool.size != 0) {
            // Only an error or cancel finish cancels the leftover pooled children. A successful
            // finish with children still pooled is only reported, and those children stay.
            if (error != null || isCancelled) {
                val poolCopy = pool
                pool = ArrayList<Task2>()
                for (t in poolCopy) {
                    removeActiveTaskListeners(t)
                    if (t.isCancellable) {
                        t.cancel()
                    }
                }
            } else {
                ErrorReporter.report(IllegalStateException("CompositeTask.doFinish(), successful finishing with running tasks"))
            }
            if (pool.size != 0) {
                ErrorReporter.report(IllegalStateException("CompositeTask.myPool.size() is not empty"))
            }
            // The queue is reset only when the pool was not empty on entry.
            queue = ArrayList<Task2>()
        }
        // Progress is recounted from the pool that remains, which gives progress(0, 0) once the
        // pool is empty.
        updateProgress()
    }

    override fun doNeed(): Boolean {
        // This task stays needed while any child is pooled or queued, even if isNeed is false.
        return isNeed || pool.size != 0 || queue.size != 0
    }

    /**
     * Hook that runs inside doStart() while isInitializing is true. Children added here are pooled
     * but are not started until startQueue handles them.
     */
    protected open fun doInit() {
    }

    /**
     * Starts the pool tasks one by one
     */
    override fun doStart() {
        // A disposed task is only reported; the start still goes ahead.
        if (isDisposed) {
            ErrorReporter.setTag("this", this.toString())
            ErrorReporter.setTag("name", this.name)
            ErrorReporter.report(java.lang.IllegalStateException("CompositeTask.doStart(), Task is already disposed"))
        }
        isInitializing = true
        doInit()
        isInitializing = false
        // doInit() may finish this task, and updateProgress() or updateLabel() may too, hence the
        // two checks.
        if (isFinished/* in init somebody might cancel and finish the task*/) {
            return
        }
        finishedTaskCount = 0
        updateProgress()
        updateLabel()
        if (isFinished) {
            return
        }
        // With nothing pooled or queued, this task finishes at once.
        if (pool.size == 0 && queue.size == 0) {
            done()
            return
        }
        // Copies the pool so that children can be started one per turn without being disturbed by
        // changes to the pool. For example, a pool of [A, B] starts A now and B in the next posted
        // turn.
        val startQueue = ArrayList<Task2>(pool.size)
        val n = pool.size
        var i = 0
        while (i < n) {
            startQueue.add(i, pool[i])
            i++
        }
        this.startQueue = startQueue
        processStartQueue()
    }

    /**
     * Remove task from the pool
     * @param task
     */
    fun remove(task: Task2) {
        // Throws once disposed. Otherwise it removes the task from the children, params, pool and
        // queue, but it unlistens only if the task was in the pool.
        if (isDisposed) {
            throw IllegalStateException("the task is disposed, task=" + this)
        }
        removeChild(task)
        taskDataMap.remove(task.uin)
        if (pool.remove(task)) {
            removeActiveTaskListeners(task)
        }
        queue.remove(task)
        // remove() deletes only the first match, so a duplicate entry would still be found by
        // these checks and reported.
        if (pool.contains(task)) {
            ErrorReporter.report(IllegalStateException("Pool contains task, this=" + this + ", task=" + task))
        }

        if (queue.contains(task)) {
            ErrorReporter.report(IllegalStateException("Queue contains task, this=" + this + ", task=" + task))
        }
    }

    /**
     * Hook called after a child finishes without a blocking error and after the next queued task
     * has been pooled. It is not called when this task finishes with a child's error or has been
     * cancelled.
     */
    open fun doChildFinish(childTask: Task2) {

    }

    fun add(task: Task2, preventErrorBroadcast: Boolean = false) {
        add(task, preventErrorBroadcast, "parallel")
    }

    fun add(task: Task2, preventErrorBroadcast: Boolean, mode: String?) {
        val taskData = HashMap<String, String?>()
        if (preventErrorBroadcast) {
            taskData[KEY_SKIP_ERROR] = KEY_SKIP_ERROR
        }
        // DEBUG_ALL_SUCCESSIVE forces successive mode, and a null mode also falls back to
        // successive.
        taskData[KEY_MODE] = if (DEBUG_ALL_SUCCESSIVE) "successive" else mode ?: "successive"
        add(task, taskData)
    }

    fun add(task: Task2, params: HashMap<String, String?>) {
        // On this task's thread the task is added at once (so doInit() can fill the pool); from
        // another thread it is added in a later turn, and until then it is neither in the pool nor
        // in taskDataMap.
        threadController.execute(fun() {
            // A finished watcher still accepts children, because adding one restarts it. A
            // finished non-watcher reports the add and ignores the task.
            if (isFinished && !isWatcher) {
                val r = ErrorReporter.Companion
                r.setTag("this", this.toString())
                r.report(IllegalStateException("CompositeTask is already finished"))
                return
            }
            if (isDisposed) return

            // If the current thread does not own the child's thread controller, the child is
            // wrapped in a ThreadSwitchTask. That wrapper, not the child, then becomes the pooled
            // task and the key in taskDataMap.
            if (task.threadController.isOwnerThread) {
                addThreadSafe(task, params)
            } else {
                val threadSwitchTask = ThreadSwitchTask(task, "CompositeTask.threadSwitch for " + task.name)
                if (isWatcher) {
                    // Watchers never start their children, so the wrapper is started here at once
                    // and in sync mode.
                    threadSwitchTask.setAsync(false)
                    threadSwitchTask.start()// All tasks in the watcher immediately go to running state
                }
                addThreadSafe(threadSwitchTask, params)
            }
        })
    }

    companion object {

        /**
         * When true, every add through the mode overload is forced to run one at a time.
         */
        @JvmField
        var DEBUG_ALL_SUCCESSIVE: Boolean = false

        /**
         * Keys in a child's params map. KEY_MODE holds "parallel" or "successive", and having
         * KEY_SKIP_ERROR present keeps that child's errors from being forwarded or finishing this
         * task.
         */
        const val KEY_MODE = "mode"
        const val KEY_SKIP_ERROR = "skipError"
    }
}
