/*
 * Creates and loads a photo landscape for one url. doInit builds a PhotoLandscape with a fresh
 * LandscapeInfo, initializes it, adds its preload task as a child and stores it in landscape.
 * doFinish disposes that landscape when the task ended cancelled.
 */
package yo.lib.gl.stage.landscape.photo

import bd.LandscapeContext
import display.DisplayInfo
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeTask
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest

class PhotoLandscapeLoadTask(context: LandscapeContext, private val url: String) : LandscapeTask(context, url) {
    init {
        // checkThread is called during construction, so the task is tied to the renderer's thread
        // from the start.
        context.renderer.threadController.checkThread()
        name = "PhotoLandscapeLoadTask, uri:$url"
    }

    private fun createCleanInfo(): LandscapeInfo {
        val scale = DisplayInfo.getScale()
        val info = LandscapeInfo(url)
        val manifest = LandscapeManifest()
        val view = manifest.defaultView
        view.wantSky = true
        // View size is 1024x768 times the display scale, truncated by toInt; a scale of 1.5 gives
        // 1536x1152.
        view.width = (1024 * scale).toInt()
        view.height = (768 * scale).toInt()
        info.manifest = manifest
        return info
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        // Cancellation disposes the landscape created in doInit, so its resources are not kept.
        if (isCancelled) {
            landscape.dispose()
        }
    }

    override fun doInit() {
        super.doInit()
        val photoLandscape: Landscape = PhotoLandscape(url)
        val info: LandscapeInfo = createCleanInfo()
        photoLandscape.init(context, info)
        val preloadTask: Task2 = photoLandscape.createPreloadTask()
        preloadTask.progressable = false
        add(preloadTask, false)
        landscape = photoLandscape
    }
}
