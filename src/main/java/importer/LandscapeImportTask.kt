package importer

import android.net.Uri
import platform.Platform
import rs.lib.mp.RsError
import rs.lib.mp.task.Task2
import yo.lib.mp.model.landscape.LandscapeManifestLoadTask
import java.io.File
import java.util.zip.ZipFile

/**
 * Copies a landscape file (.yla) opened with the app into the app's landscapes folder; when done,
 * [getLandscapeUri] is the copy, to open as a landscape. A file that is not a landscape fails the
 * task and its copy is dropped.
 */
class LandscapeImportTask(private val uri: Uri) : Task2() {
    private var landscapeUri: Uri? = null

    fun getLandscapeUri(): Uri = checkNotNull(landscapeUri) { "landscape not imported" }

    override fun doStart() {
        val context = Platform.getContext()
        val owner = threadController
        Platform.getWorkerThread().post {
            val dir = File(context.filesDir, "landscapes")
            val name = uri.lastPathSegment?.substringAfterLast('/')?.takeIf { it.isNotEmpty() } ?: "landscape.yla"
            val target = File(dir, name)
            val error = try {
                dir.mkdirs()
                checkNotNull(context.contentResolver.openInputStream(uri)) { "cannot open $uri" }.use { input ->
                    target.outputStream().use { input.copyTo(it) }
                }
                // a landscape file is a zip holding its manifest
                ZipFile(target).use { checkNotNull(it.getEntry(LandscapeManifestLoadTask.MANIFEST)) { "$name is not a landscape" } }
                landscapeUri = Uri.fromFile(target)
                null
            } catch (e: Exception) {
                target.delete()
                RsError("import", "Landscape import failed: " + e.message)
            }
            owner.post { if (!isFinished) if (error != null) errorFinish(error) else done() }
        }
    }
}
