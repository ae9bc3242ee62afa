/*
 * Opens a landscape by id: a factory builds the load task, this task runs it as a child, and its
 * finish callback installs the loaded landscape into the host container. Ids that contain '#' are
 * rejected in the constructor. The current load task is kept in landscapeLoadTask only until its
 * callback runs, so the callback can tell cancel, failure and success apart.
 */
package yo.lib.gl.stage

import m6.ErrorReporter
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import yo.lib.gl.stage.landscape.LandscapeLoadTaskFactory
import yo.lib.mp.gl.landscape.core.LandscapeContainer
import yo.lib.mp.gl.landscape.core.LandscapeTask

class OpenLandscapeTask(private val landscapeHost: LandscapeContainer, val landscapeId: String) : CompositeTask() {
    private var landscapeLoadTask: LandscapeTask? = null
    /**
     * Read only when the load finishes, so it must be set before then to have any effect.
     */
    @JvmField
    var isPreview: Boolean = false

    init {
        // The id is attached to the error reporter before the throw, so the report carries the
        // rejected value.
        if (landscapeId.contains("#")) {
            ErrorReporter.setExtra("landscapeId", landscapeId)
            throw IllegalArgumentException("unexpected landscape id")
        }
        name = "OpenLandscapeTask, landscapeId=" + landscapeId
    }

    override fun doInit() {
        val loadTask = LandscapeLoadTaskFactory.build(landscapeHost.context, landscapeId)
        landscapeLoadTask = loadTask
        // The callback is set before add so that it is in place when the child finishes.
        loadTask.onFinishCallback = onLoadFinish
        add(loadTask)
    }

    /**
     * A missing load task is reported rather than thrown. A cancelled or failed load never
     * replaces the current landscape.
     */
    private val onLoadFinish = object: Task2.OnFinishCallback {
        override fun onFinish(event: TaskEvent) {
            val loadTask = landscapeLoadTask
            if (loadTask == null) {
                val errorReporter = ErrorReporter
                errorReporter.setExtra("landscapeId", landscapeId)
                errorReporter.report(IllegalStateException("landscapeLoadTask is null"))
                return
            }
            if (loadTask.isCancelled) {
                landscapeLoadTask = null
                return
            }
            val landscapeContext = landscapeHost.context
            // Written on every non-cancelled finish: it is true only if a preview was asked for
            // and the load succeeded. For example, a failed preview load resets it to false.
            landscapeContext.isPreview = isPreview && loadTask.isSuccess
            val landscape = if (loadTask.isSuccess) loadTask.landscape else null
            // On failure, or when the landscape is null, the host keeps the landscape it had
            // before.
            if (landscape != null) landscapeHost.landscape = landscape
            landscapeLoadTask = null
            // Flushes the stage thread's queue right after the swap, so work queued for the stage
            // runs now.
            landscapeContext.stage.threadController.getQueue().flush()
        }
    }
}
