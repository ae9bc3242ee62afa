package yo.host.worker

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters
import core.DebugLog
import okhttp3.OkHttpClient
import okhttp3.Request
import yo.lib.mp.model.server.ServerSettings
import java.io.File
import java.io.IOException

/**
 * Downloads one file (its input: url, destination directory) into that directory under the url's
 * last path segment. It writes a temporary file first and renames it, so a broken download leaves
 * nothing behind; a network failure or a server error asks WorkManager to retry.
 */
class FileDownloadWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val url = inputData.getString(KEY_URL) ?: return Result.failure()
        val dir = File(inputData.getString(KEY_DIR) ?: return Result.failure())
        val name = url.substringBefore('?').substringAfterLast('/')
        val dest = File(dir, name)
        val temp = File(dir, "$name.part")
        DebugLog.log("FileDownloadWorker, url=$url, dest=$dest")
        return try {
            dir.mkdirs()
            client.newCall(Request.Builder().url(ServerSettings.resolve(url)).build()).execute().use { response ->
                if (!response.isSuccessful) {
                    DebugLog.log("FileDownloadWorker, http ${response.code}, url=$url")
                    return if (response.code in 400..499) Result.failure() else Result.retry()
                }
                temp.outputStream().use { out -> response.body!!.byteStream().copyTo(out) }
            }
            if (!temp.renameTo(dest)) throw IOException("rename failed: $dest")
            Result.success()
        } catch (e: IOException) {
            temp.delete()
            DebugLog.log("FileDownloadWorker, error=$e")
            Result.retry()
        }
    }

    companion object {
        const val KEY_URL = "url"
        const val KEY_DIR = "dir"
        private val client by lazy { OkHttpClient() }

        /** A request to fetch [url] into [destDir] once a network is there; callers may still set backoff. */
        fun createRequest(url: String, destDir: File): OneTimeWorkRequest.Builder {
            val input = Data.Builder().putString(KEY_URL, url).putString(KEY_DIR, destDir.path).build()
            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            return OneTimeWorkRequest.Builder(FileDownloadWorker::class.java)
                .setConstraints(constraints)
                .setInputData(input)
        }
    }
}
