package rs.lib.mp.file

import platform.Platform
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.FunctionTask
import rs.lib.mp.task.Task2
import java.io.File

/** The app's storage: [createInitTask] makes sure its directories exist before files are written. */
object FileSystem {
    @Volatile
    var isReady = false
        private set

    @JvmStatic
    fun getRoot(): File = Platform.getContext().filesDir

    @JvmStatic
    fun getCacheDir(): File = Platform.getContext().cacheDir

    /** A task that prepares the storage, or null when it is ready already. */
    @JvmStatic
    fun createInitTask(): Task2? {
        if (isReady) return null
        return FunctionTask {
            getRoot().mkdirs()
            getCacheDir().mkdirs()
            isReady = true
        }
    }

    /** Adds the init task (if needed) to [parent], to run before the tasks added after it. */
    @JvmStatic
    fun addInitTask(parent: CompositeTask) {
        createInitTask()?.let { parent.add(it, false, "successive") }
    }
}
