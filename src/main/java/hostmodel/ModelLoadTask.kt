package hostmodel

import config.RemoteConfig
import platform.Platform
import rs.lib.mp.RsError
import rs.lib.mp.task.Task2
import yo.lib.mp.model.YoModel

/**
 * Loads the model (texts, options, locations, landscapes, servers) and the remote config's values
 * on the worker thread, as the model requires, and finishes on the thread that started it.
 */
class ModelLoadTask : Task2() {
    init {
        name = "ModelLoadTask"
    }

    override fun doStart() {
        val owner = threadController
        Platform.getWorkerThread().post {
            RemoteConfig.fetch()
            val access = YoModel.buildAsyncAccess()
            access.load {
                val error = access.task.error
                owner.post {
                    if (isFinished || isCancelled) return@post
                    if (error != null) errorFinish(RsError("model", "Model load failed: " + error.message)) else done()
                }
            }
        }
    }
}
