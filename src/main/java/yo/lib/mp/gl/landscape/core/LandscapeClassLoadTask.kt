/*
 * Builds a landscape from its identifier as a chain of child tasks. First it syncs a new
 * LandscapeInfo to its main info. If that sync succeeds, it creates the landscape through the
 * info's builder, initialises it with the context and adds the landscape's preload task. On finish
 * it logs the load time, and if the task was cancelled after initialisation it disposes the
 * landscape.
 */
package yo.lib.mp.gl.landscape.core

import bd.LandscapeContext
import core.DebugLog
import platform.Platform
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.landscape.LandscapeInfo

class LandscapeClassLoadTask(context: LandscapeContext, landscapeId: String) : LandscapeTask(context, landscapeId) {
    private lateinit var glInfo: LandscapeInfo
    private var landscapeInitialized = false

    init {
        name = "LandscapeClassLoadTask, landscapeId=" + landscapeId
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (this.landscapeInitialized) {
            DebugLog.log("\"${checkNotNull(this.landscape.info).manifest.name}\" landscape load time: ${(Platform.currentTimeMs() - this.startMs) / 1000f} sec")
        }
        if (this.isCancelled && this.landscapeInitialized) {
            this.landscape.dispose()
        }
    }

    override fun doInit() {
        super.doInit()
        this.glInfo = LandscapeInfo(landscapeId)
        val task = this.glInfo.syncToMainInfo()
        task.onFinishCallback = object : Task2.OnFinishCallback {
            override fun onFinish(event: TaskEvent) {
                // A failed sync leaves landscapeInitialized false, so doFinish neither logs a load
                // time nor disposes an unbuilt landscape.
                if (!task.isSuccess) return
                val builder = checkNotNull(glInfo.landscapeBuilder)
                val create = checkNotNull(builder() as Landscape?)
                landscape = create
                landscape.init(context, glInfo)
                landscapeInitialized = true
                add(landscape.createPreloadTask(), false)
            }
        }
        add(task, false)
    }
}
