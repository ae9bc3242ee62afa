package yo.lib.mp.model.landscape

import org.json.JSONObject
import platform.Platform
import rs.lib.mp.RsError
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.ThreadTask
import yo.lib.mp.model.server.ServerSettings
import android.net.Uri
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.util.zip.ZipInputStream

/**
 * Loads a landscape's manifest.json: for a server landscape from its cache directory, downloading it
 * there first when missing; for a local one from its directory or landscape file (a zip), for a
 * content URI from the landscape file it gives, for an asset one from the assets. On the task's thread the manifest
 * goes into the landscape's info in [LandscapeInfoCollection] (made when unknown).
 */
class LandscapeManifestLoadTask(url: String) : ThreadTask() {
    private val landscapeId = LandscapeInfo.normalizeId(url)!!
    var manifest: LandscapeManifest? = null
        private set

    fun getLandscapeId() = landscapeId

    override fun doRun() {
        try {
            if (LandscapeInfo.isContentUrl(landscapeId)) {
                manifest = readZipManifest(checkNotNull(Platform.getContext().contentResolver.openInputStream(Uri.parse(landscapeId))))
                return
            }
            val dir = LandscapeInfo(landscapeId).localPath ?: throw IllegalStateException("no files for $landscapeId")
            if (File(dir).isFile) {
                manifest = readZipManifest(File(dir).inputStream())
                return
            }
            if (LandscapeInfo.isAssetsUrl(landscapeId)) {
                manifest = LandscapeManifest.fromJson(JSONObject(Platform.getContext().assets.open("$dir/$MANIFEST").use { String(it.readBytes()) }))
                return
            }
            val file = File(dir, MANIFEST)
            if (!file.isFile && LandscapeInfo.isRemote(landscapeId)) {
                val text = ServerSettings.get(LandscapeServer.resolvePhotoFileUrl(LandscapeServer.parseShortId(landscapeId), MANIFEST))
                file.parentFile?.mkdirs()
                file.writeText(text)
            }
            manifest = LandscapeManifest.fromJson(JSONObject(file.readText()))
        } catch (e: Exception) {
            errorFinish(RsError("loadError", "Landscape manifest load failed", e.toString()))
        }
    }

    override fun doFinish(e: TaskEvent) {
        val m = manifest ?: return
        if (isCancelled || error != null) return
        val info = LandscapeInfoCollection.get(landscapeId) ?: LandscapeInfo(landscapeId)
        info.manifest = m
        info.apply()
    }

    /** The manifest of a landscape file (a zip). */
    private fun readZipManifest(input: InputStream): LandscapeManifest = ZipInputStream(input).use { zip ->
        while (zip.nextEntry?.name?.let { it != MANIFEST } ?: throw FileNotFoundException(MANIFEST)) Unit
        LandscapeManifest.fromJson(JSONObject(String(zip.readBytes())))
    }

    companion object {
        const val MANIFEST = "manifest.json"
    }
}
