/*
 * Runs as a WorkManager job that asks the server for a random landscape, downloads its main file
 * into the cache, reads its manifest and then enqueues separate download jobs for the image files
 * it needs. startWork builds one CompositeTask, and each step adds the next child task to it from
 * its own finish callback, so the chain grows while it runs. The worker's future resolves only
 * when the whole composite finishes: cancelled, retry on error, or success. The chosen short id
 * and the duplicate counter live in fields shared by these callbacks.
 */
package yo.host

import android.content.Context
import android.net.Uri
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.serialization.json.jsonObject
import common.BuildConfig
import core.DebugLog
import m6.ErrorReporter
import platform.Platform
import app.core.YoHost
import java.io.File
import java.util.concurrent.TimeUnit
import platform.Platform as ContextProvider
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.file.FileDownloadTask
import rs.lib.mp.file.FileSystem
import rs.lib.mp.file.LocalFile
import rs.lib.mp.json.JsonLoadTask
import rs.lib.mp.json.JsonUtil as JsonUtils
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import yo.host.worker.FileDownloadWorker
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeManifestDiskLoadTask
import yo.lib.mp.model.landscape.LandscapeServer

class DownloadRandomLandscapeWorker(context: Context, params: WorkerParameters) : ListenableWorker(context, params) {
    private lateinit var compositeTask: CompositeTask
    /**
     * Set only in onLandscapeShortIdKnown2; enqueueFileDownloads and createFileDownloadRequest
     * read it through checkNotNull, so they must run after that step.
     */
    private var landscapeShortId: String? = null
    /**
     * Counts extra server requests made because the server returned a landscape already seen;
     * reset at the start of every run.
     */
    private var retryCount = 0
    /**
     * With 3, a run asks the server at most four times in total before falling back to a history
     * entry.
     */
    private val maxRetries = 3

    /**
     * Cancellation is posted to the platform thread controller; once the composite is cancelled,
     * its finish callback resolves the future with setCancelled.
     */
    override fun onStopped() {
        Platform.getThreadController().post {
            // startWork() may not have created the task yet
            if (this::compositeTask.isInitialized) {
                if (this.compositeTask.isRunning) {
                    this.compositeTask.cancel()
                }
            }
        }
    }

    override fun startWork(): ListenableFuture<ListenableWorker.Result> {
        // The string returned at the end of this lambda only labels the future for debugging.
        val resolver =  CallbackToFutureAdapter.Resolver<ListenableWorker.Result>() { completer ->
            DebugLog.log("random-landscape DownloadRandomLandscapeWorker.startWork()")
            retryCount = 0
            compositeTask = CompositeTask()
            compositeTask.name = "DownloadRandomLandscapeWorker"
            // Maps the composite's outcome to the worker result, checking cancellation before
            // error, so a cancelled run is never reported as retry.
            compositeTask.onFinishCallback = Task2.OnFinishCallback { e: TaskEvent ->
                DebugLog.log("random-landscape DownloadRandomLandscapeWorker, compositeTask.onFinish(), landscapeShortId=$landscapeShortId")
                if (!compositeTask.isSuccess) {
                    DebugLog.log("random-landscape error=${compositeTask.error}, cancelled=${compositeTask.isCancelled}")
                }
                val t = compositeTask
                if (t.isCancelled) {
                    completer.setCancelled()
                    return@OnFinishCallback
                }
                else if (t.error != null) {
                    // Retry makes WorkManager rerun the whole worker after the linear backoff set
                    // in createWorkRequest.
                    completer.set(Result.retry())
                    return@OnFinishCallback
                }
                completer.set(Result.success())
            }
            val hostLoadTask = YoHost.getInstance().getModelTask()
            // If the model is already loaded, the server request is queued before the composite
            // task starts. Otherwise the host load task runs as the first child and the server
            // request follows it.
            if (hostLoadTask.isFinished) {
                onHostReady()
            }
            else {
                // The server request is only added when the model loads successfully; on failure
                // nothing follows the host task in the composite.
                hostLoadTask.onFinishSignal.add { if (hostLoadTask.isSuccess) onHostReady() }
                compositeTask.add(hostLoadTask)
            }
            // An exception thrown synchronously by start fails the work outright instead of
            // retrying it.
            try {
                compositeTask.start()
            }
            catch (e: Exception) {
                ErrorReporter.instance.report(e)
                completer.set(Result.failure())
            }

            "Random landscape download"
        };
        return CallbackToFutureAdapter.getFuture(resolver)
    }

    private fun onHostReady() {
        DebugLog.log("random-landscape DownloadRandomLandscapeWorker.onHostReady()")
        // The current landscape id is passed on as the one the server should avoid.
        val scheduler = YoHost.getInstance().landscapeManager.randomController
        randomizeLandscapeOnServer(scheduler.currentId)
    }

    /**
     * Adds a JSON request carrying the base params, the short form of the id to avoid and the
     * controller's counter; its callback turns the response into the next step.
     */
    private fun randomizeLandscapeOnServer(shortId: String?) {
        val url = LandscapeServer.addBaseParams("http://landscape.weatherapp.example/api/randomize_landscape")
        DebugLog.log("random-landscape DownloadRandomLandscapeWorker.randomizeVistaLandscapeOnServer(), url=" + url)
        val scheduler = YoHost.getInstance().landscapeManager.randomController
        var url2 = url + "&current=" + LandscapeServer.getShortId(shortId)
        url2 += "&counter=" + scheduler.getCounter()
        val task = JsonLoadTask(url2)
        task.onFinishCallback = Task2.OnFinishCallback { event: TaskEvent ->
            DebugLog.log("random-landscape DownloadRandomLandscapeWorker.randomizeVistaLandscapeOnServer.onFinishCallback(), success=" + task.isSuccess)
            if (!task.isSuccess) {
                return@OnFinishCallback
            }
            // A successful load is expected to carry JSON; checkNotNull throws otherwise.
            val json = checkNotNull(task.json).jsonObject
            val id = JsonUtils.getString(json, "id")
            if (id == null) {
                // A response without "id" fails the whole composite, which the finish callback
                // turns into Result.retry.
                this.compositeTask.errorFinish(RsError("error", "shortId is null"))
                return@OnFinishCallback
            }
            this.onLandscapeIdReady(id)
        }
        compositeTask.add(task)
    }

    /**
     * Resolves the short id to the same form the controller stores, then checks it against the
     * current id and every history entry. A match asks the server again while retryCount is below
     * maxRetries; with 3, the fourth duplicate in a row stops asking and falls back to the short
     * id of history[0], keeping the server's id if history is empty or getShortId returns null.
     */
    private fun onLandscapeIdReady(landscapeShortId: String) {
        var landscapeShortId = landscapeShortId
        DebugLog.log("random-landscape DownloadRandomLandscapeWorker.onVistaLandscapeIdReady(), shortId=$landscapeShortId")
        val scheduler = YoHost.getInstance().landscapeManager.randomController
        val currentId = LandscapeServer.resolvePhotoLandscapeUrl(landscapeShortId)
        DebugLog.log("random-landscape onVistaLandscapeIdReady(), shortId=$landscapeShortId, currentId=${scheduler.currentId}")
        var isDuplicate = false
        if (currentId == scheduler.currentId) {
            DebugLog.log("current duplicate $currentId")
            isDuplicate = true
        }
        val history = scheduler.history
        if (!isDuplicate) {
            for (h in history) {
                if (currentId == h) {
                    DebugLog.log("history duplicate $h")
                    isDuplicate = true
                }
            }
        }

        if (isDuplicate) {
            if (retryCount < maxRetries) {
                // The duplicate itself becomes the id to avoid on the next request.
                randomizeLandscapeOnServer(currentId)
                retryCount++
                return
            }
            if (history.isNotEmpty()) {
                landscapeShortId = LandscapeServer.getShortId(history[0]) ?: landscapeShortId
            }
        }
        onLandscapeShortIdKnown2(landscapeShortId)
    }

    private fun onLandscapeShortIdKnown2(shortId: String) {
        DebugLog.log("random-landscape onLandscapeShortIdKnown(), shortId=$shortId")
        // FileSystem gets the composite before the download task is added to it.
        FileSystem.addInitTask(compositeTask)
        // Stored before the download starts so later steps can read it.
        landscapeShortId = shortId
        downloadLandscapeFile(shortId)
    }


    /**
     * Downloads landscape.ywlj into this short id's cache path, and on success passes the
     * resulting file on to manifest loading.
     */
    private fun downloadLandscapeFile(shortId: String) {
        val url = LandscapeServer.resolvePhotoFileUrl(shortId, "landscape.ywlj")
        var destFile = LocalFile(LandscapeServer.resolveCachePath(shortId))
        val task = FileDownloadTask(url, destFile, true)
        task.onFinishCallback = Task2.OnFinishCallback { e: TaskEvent ->
            if (!task.isSuccess) {
                return@OnFinishCallback
            }
            val file = checkNotNull(task.resultFile)
            loadManifestFromFile(file)
        }
        compositeTask.add(task)
    }

    private fun loadManifestFromFile(localFile: LocalFile) {
        // The manifest is read from the directory the landscape file was unpacked into, which is
        // the cache path for this short id.
        val task = LandscapeManifestDiskLoadTask(Uri.fromFile(localFile.file))
        // On failure the chain stops here, and no file download jobs are enqueued.
        task.onFinishSignal.add { event: Event? ->
            if (!task.isSuccess) {
                DebugLog.log("onManifestLoadDone(), error=" + task.error + ", isCancelled=" + task.isCancelled)
                return@add
            }
            enqueueFileDownloads(checkNotNull(task.manifest))
        }
        compositeTask.add(task)
    }

    /**
     * Records the landscape as downloaded in the same resolved form used for the duplicate checks.
     * It then builds one request each for the photo and mask, plus depth and parallax maps only
     * when the manifest's default view has that info. That gives 2 to 4 requests; a view with
     * depth info but no parallax info gives 3.
     */
    private fun enqueueFileDownloads(manifest: LandscapeManifest) {
        val scheduler = YoHost.getInstance().landscapeManager.randomController
        scheduler.onLandscapeDownloaded(LandscapeServer.resolvePhotoLandscapeUrl(checkNotNull(landscapeShortId)))
        val requests = mutableListOf<OneTimeWorkRequest>()
        requests.add(createFileDownloadRequest("photo.jpg"))
        requests.add(createFileDownloadRequest("mask.png"))
        val view = manifest.defaultView
        if (view.depthInfo != null) {
            requests.add(createFileDownloadRequest("depth_map.jpg"))
        }
        if (view.parallaxInfo != null) {
            requests.add(createFileDownloadRequest("parallax_map.jpg"))
        }
        val workManager = WorkManager.getInstance(ContextProvider.getInstance().getContext())
        // The requests are enqueued as separate work, so their success or failure does not change
        // this worker's result.
        workManager.beginWith(requests).enqueue()
        DebugLog.log("enqueue landscape file downloads, landscapeId=" + landscapeShortId + ", requests.size=" + requests.size)
 }

    /**
     * Every file goes to the landscape's cache directory. In debug builds the second
     * setBackoffCriteria call replaces the one-hour linear backoff with ten seconds.
     */
    private fun createFileDownloadRequest(fileName: String): OneTimeWorkRequest {
        val destDirPath = LandscapeServer.resolveCachePath(checkNotNull(landscapeShortId))
        val destDir = File(destDirPath)
        val url = LandscapeServer.resolvePhotoFileUrl(checkNotNull(landscapeShortId), fileName)
        val request = FileDownloadWorker.Companion.createRequest(url, destDir)
        request.setBackoffCriteria(BackoffPolicy.LINEAR, 1L, TimeUnit.HOURS)
        if (BuildConfig.DEBUG) {
            request.setBackoffCriteria(BackoffPolicy.LINEAR, 10L, TimeUnit.SECONDS)
        }
        return request.build() as OneTimeWorkRequest
    }


    companion object {
    /**
     * Returns the builder so callers can adjust it before building. The work waits for a connected
     * network, gets empty input data, and a Result.retry from startWork is retried with a one-hour
     * linear backoff.
     */
    fun createWorkRequest(): OneTimeWorkRequest.Builder {
        val input = Data.Builder().build()

        // Constraints setup
        val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

        // Create the OneTimeWorkRequest using the Builder
        val request = OneTimeWorkRequest.Builder(DownloadRandomLandscapeWorker::class.java)

        // Set the constraints, input data, and other properties
        request.setConstraints(constraints)
                .setInputData(input)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 1L, TimeUnit.HOURS)

        return request
        }

    }

}
