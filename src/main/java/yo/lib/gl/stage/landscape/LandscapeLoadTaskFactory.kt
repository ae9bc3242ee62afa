package yo.lib.gl.stage.landscape

import bd.LandscapeContext
import yo.lib.mp.gl.landscape.core.LandscapeClassLoadTask
import yo.lib.mp.gl.landscape.core.LandscapeTask

/**
 * Chooses how a landscape id is loaded: landscapes written in code by class (an unknown id fails
 * there), photo landscapes from the server, a content URI, the assets or a local folder.
 */
object LandscapeLoadTaskFactory {
    @JvmStatic
    fun build(context: LandscapeContext, landscapeId: String): LandscapeTask {
        return LandscapeClassLoadTask(context, landscapeId)
    }
}
