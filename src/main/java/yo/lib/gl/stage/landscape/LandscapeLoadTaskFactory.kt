package yo.lib.gl.stage.landscape

import bd.LandscapeContext
import yo.lib.mp.gl.landscape.core.LandscapeClassLoadTask
import yo.lib.mp.gl.landscape.core.LandscapeTask
import yo.lib.gl.stage.landscape.photo.PhotoLandscapeLoadTask
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * Chooses how a landscape id is loaded: landscapes written in code by class (an unknown id fails
 * there), photo landscapes from the server, a content URI, the assets or a local folder.
 */
object LandscapeLoadTaskFactory {
    @JvmStatic
    fun build(context: LandscapeContext, landscapeId: String): LandscapeTask {
        if (LandscapeInfo.isRemote(landscapeId) || LandscapeInfo.isContentUrl(landscapeId) || LandscapeInfo.isAssetsUrl(landscapeId) || LandscapeInfo.isLocal(landscapeId)) {
            return PhotoLandscapeLoadTask(context, landscapeId)
        }
        return LandscapeClassLoadTask(context, landscapeId)
    }
}
