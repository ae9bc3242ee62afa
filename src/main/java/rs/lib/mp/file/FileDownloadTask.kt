package rs.lib.mp.file

import rs.lib.mp.RsError
import rs.lib.mp.task.ExecutorTask
import java.io.File

/**
 * Downloads [url] into [file] on a background thread. The directory form
 * (name, version, serverDirUrl, dirPath) fetches "serverDirUrl/name.zip" (version > 0 adds "?v=version")
 * and unpacks it into the directory "dirPath/name" (a relative dirPath is under the app's cache
 * directory), which is then [file].
 * A download that is already there is not fetched again. On success [resultFile] is [file].
 */
open class FileDownloadTask(val url: String, val file: LocalFile, private val unpack: Boolean = false) : ExecutorTask<Unit>(FileHelper.executor) {
    constructor(name: String, version: Int, serverDirUrl: String, dirPath: String) :
        this(serverDirUrl.trimEnd('/') + "/" + name + ".zip" + (if (version > 0) "?v=$version" else ""),
            LocalFile(if (File(dirPath).isAbsolute) File(dirPath, name) else File(platform.Platform.getContext().cacheDir, "$dirPath/$name")), true)

    val resultFile: LocalFile?
        get() = if (isSuccess) file else null

    override fun doNeed() = !file.exists()

    override fun doRun() {
        try {
            if (unpack) {
                val zip = File(file.path + ".zip")
                FileHelper.download(url, zip)
                FileHelper.unzip(zip, file.file)
                zip.delete()
            } else {
                FileHelper.download(url, file.file)
            }
        } catch (e: Exception) {
            if (unpack) file.file.deleteRecursively()
            errorFinishThreadSafe(RsError("error", "Download failed", "$url: $e"))
        }
    }

    override fun toString() = "FileDownloadTask(url=$url, file=$file)"
}
