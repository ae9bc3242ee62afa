/*
 * Reads manifest.json from the directory path of a file Uri on the task's thread and parses it.
 * Any failure, including a Uri with no path, ends the task with a loadError and leaves manifest
 * null.
 */
package yo.lib.mp.model.landscape

import android.net.Uri
import org.json.JSONObject
import rs.lib.mp.RsError
import rs.lib.mp.task.ThreadTask
import java.io.File

/** Reads the manifest.json of a landscape directory (a file: Uri) into [manifest]. */
class LandscapeManifestDiskLoadTask(private val dir: Uri) : ThreadTask() {
    var manifest: LandscapeManifest? = null
        private set

    override fun doRun() {
        try {
            manifest = LandscapeManifest.fromJson(JSONObject(File(checkNotNull(dir.path), LandscapeManifestLoadTask.MANIFEST).readText()))
        } catch (e: Exception) {
            errorFinish(RsError("loadError", "Landscape manifest read failed", e.toString()))
        }
    }
}
