package yo.lib.mp.gl.landscape.core

import rs.lib.mp.RsError
import rs.lib.mp.task.ThreadTask
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestLoadTask
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.server.ServerSettings
import java.io.File

/** Deletes the downloaded files of a server landscape (its cache folder), off the task's thread. */
class DeleteLandscapeFilesTask(private val url: String) : ThreadTask() {
    init {
        name = "DeleteLandscapeFilesTask, $url"
    }

    override fun doRun() {
        val dir = File(LandscapeServer.resolveCachePath(LandscapeServer.parseShortId(url)))
        if (dir.exists() && !dir.deleteRecursively()) errorFinish(RsError("error", "files not deleted: $dir"))
    }
}

/**
 * Asks the landscape server for the landscape's manifest; when it differs from the downloaded one,
 * the landscape is marked for download again (its files are replaced on its next open).
 */
class LandscapeServerVersionCheckTask(private val landscapeId: String) : ThreadTask() {
    private var changed = false

    init {
        name = "LandscapeServerVersionCheckTask, $landscapeId"
    }

    override fun doRun() {
        val shortId = LandscapeServer.parseShortId(landscapeId)
        val local = File(LandscapeServer.resolveCachePath(shortId), LandscapeManifestLoadTask.MANIFEST)
        try {
            val remote = ServerSettings.get(LandscapeServer.resolvePhotoFileUrl(shortId, LandscapeManifestLoadTask.MANIFEST))
            changed = local.isFile && local.readText() != remote
        } catch (e: Exception) {
            errorFinish(RsError("loadError", "landscape version check failed", e.toString()))
        }
    }

    override fun doFinish(e: rs.lib.mp.task.TaskEvent) {
        if (!changed || isCancelled || error != null) return
        val info = LandscapeInfoCollection.get(landscapeId) ?: LandscapeInfo(landscapeId)
        info.isRedownloadPending = true
        info.apply()
        LandscapeInfoCollection.apply()
    }
}
