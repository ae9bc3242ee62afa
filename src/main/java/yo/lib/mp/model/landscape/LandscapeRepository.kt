package yo.lib.mp.model.landscape

import rs.lib.mp.task.FunctionTask
import rs.lib.mp.task.Task2
import yo.lib.mp.model.repository.Options
import java.io.File

/** Loads the saved landscape infos (landscapes.json beside options.json) and the native landscapes' infos. */
class LandscapeRepository {
    /** Registers the built-in landscapes (set by the host). */
    @JvmField
    var loadNativeLandscapeInfos: (() -> Any?)? = null
    private var loadTask: Task2? = null
    var isStarted = false
        private set

    fun start() {
        isStarted = true
    }

    fun requestLoadTask(): Task2 = loadTask ?: FunctionTask {
        if (LandscapeInfoCollection.path == null) {
            LandscapeInfoCollection.path = try {
                File(File(Options.read.path).parentFile, "landscapes.json").path
            } catch (e: IllegalStateException) {
                null
            }
        }
        LandscapeInfoCollection.read()
        loadNativeLandscapeInfos?.invoke()
    }.also {
        it.name = "LandscapeRepository.load"
        loadTask = it
    }
}
