/*
 * Runs a composite load of the water textures and the wave animation data for a WaterLayer. On
 * init it switches to the platform thread, marks two appdata water files as used and builds an
 * inner CompositeTask of five downloads: the normal and anim files plus three appdata images. When
 * the normal download succeeds, the ripple texture is loaded on the water layer's own thread. On
 * start it reports itself to the landscape as a content load task. On finish it loads the
 * animation data only if the whole task succeeded, and it always calls afterPreload.
 */
package yo.lib.gl.effects.water.real

import platform.Platform
import rs.lib.mp.event.Event
import rs.lib.mp.file.FileDownloadTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskBuilder
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.ThreadSwitchTask
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.appdata.AppdataFileDownloadTask

class WaterLayerLoadTask(val waterLayer: WaterLayer) : CompositeTask() {
    private val serverDirUrl = "http://appdata.weatherapp.example/water"
    private val dirPath = "appdata/water"
    private lateinit var normalTask: FileDownloadTask
    private lateinit var animTask: FileDownloadTask

    private fun markFileUsage() {
        // Fails unless called on the platform thread; it is only called from inside the
        // ThreadSwitchTask builder below.
        Platform.threadController.assertThread()
        val model = YoModel
        // one week in milliseconds
        model.appdataRepo.markFileUsage("water/anim_0", 604800000L)
        model.appdataRepo.markFileUsage("water/normal_0", 604800000L)

    }

    override fun doInit() {
        val thread = Platform.threadController
        // normalTask and animTask are lateinit and are assigned only when this builder runs, so
        // onNormalTaskFinish and doFinish depend on build having run first.
        add(ThreadSwitchTask(thread, object: TaskBuilder {
            override fun build(): Task2? {
                markFileUsage()
                val c = CompositeTask()
                c.name = "WaterLayerLoadTask.c"

                normalTask = FileDownloadTask("normal", 0, serverDirUrl, dirPath)
                normalTask.setOnFinishCallbackFun(this@WaterLayerLoadTask::onNormalTaskFinish)
                c.add(normalTask)
                animTask = FileDownloadTask("anim", 0, serverDirUrl, dirPath)
                c.add(animTask)
                
                c.add(AppdataFileDownloadTask("water/foam_0.jpg", 604800000L))
                c.add(AppdataFileDownloadTask("water/noise_0.jpg", 604800000L))
                c.add(AppdataFileDownloadTask("water/ice_0.jpg", 604800000L))
                return c
            }

        }))
    }


    internal fun onNormalTaskFinish(event: Event) {
        if (normalTask.isSuccess) {
            // The texture path is the downloaded normal directory plus the config's normals file
            // name, joined with '/'.
            waterLayer.threadController.post {
                waterLayer.loadTexture(WaterLayer.TextureType.RIPPLE, normalTask.file.path + '/' + waterLayer.config.normals)
            }
        }
    }

    override fun doStart() {
        super.doStart()
        waterLayer.threadController.post {
            waterLayer.landscapeView.landscape.contentLoadTaskStart(this@WaterLayerLoadTask)
        }
    }

    override fun doFinish(e: TaskEvent) {
        // animTask.file is read only on success, but afterPreload runs even after a failed or
        // partial load.
        if (isSuccess) {
            waterLayer.loadGeoWavesAnimationData(animTask.file.path)
        }
        waterLayer.afterPreload()
        super.doFinish(e)
    }


}
