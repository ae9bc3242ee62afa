package rs.lib.mp.file

import rs.lib.mp.task.CompositeTask

/**
 * Keeps the file tasks that are running now in [runningFileTasks] (a watcher: it starts when the first
 * task is added and finishes when the last one is done), so old files are not purged under them.
 */
class FilePurgeManager {
    val runningFileTasks = CompositeTask().apply {
        isWatcher = true
        name = "FilePurgeManager.runningFileTasks"
    }

    companion object {
        @JvmField
        val instance = FilePurgeManager()
    }
}
