package importer

import android.net.Uri
import platform.Platform
import rs.lib.mp.RsError
import rs.lib.mp.task.Task2
import java.io.File

/**
 * Copies a landscape file (.yla) opened with the app into the app's landscapes folder; when done,
 * [getLandscapeUri] is the copy, to open as a landscape.
 */
class LandscapeImportTask(private val uri: Uri) : Task2() {
    private var landscapeUri: Uri? = null

    fun getLandscapeUri(): Uri = checkNotNull(landscapeUri) { "landscape not imported" }

    override fun doStart() {
        val context = Platform.getContext()
        val owner = threadController
        Platform.getWorkerThread().post {
            val error = try {
                val dir = File(context.filesDir, "landscapes").apply { mkdirs() }
                val name = uri.lastPathSegment?.substringAfterLast('/')?.takeIf { it.isNotEmpty() } ?: "landscape.yla"
                val target = File(dir, name)
                checkNotNull(context.contentResolver.openInputStream(uri)) { "cannot open $uri" }.use { input ->
                    target.outputStream().use { input.copyTo(it) }
                }
                landscapeUri = Uri.fromFile(target)
                null
            } catch (e: Exception) {
                RsError("import", "Landscape import failed: " + e.message)
            }
            owner.post { if (!isFinished) if (error != null) errorFinish(error) else done() }
        }
    }
}
