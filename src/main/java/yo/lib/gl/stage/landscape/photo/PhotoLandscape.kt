/*
 * Builds the preload work for a photo landscape given by a URL. A main-thread task registers the
 * landscape info, deletes cached files when a redownload is pending, and loads the manifest. After
 * that, a second LandscapeInfo is synced from the main info and added to the same preload
 * composite. Once it succeeds, info and assetsDir are set and PhotoViewsController adds its own
 * loading. The whole preload is wrapped in a 2000 ms TimeoutTask, and disposing the landscape
 * cancels it if it has not finished.
 */
package yo.lib.gl.stage.landscape.photo

import time.TimeUtil

import core.DebugLog
import m6.ErrorReporter
import platform.Platform

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.file.RsFile
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskBuilder
import rs.lib.mp.task.ThreadSwitchTask
import rs.lib.mp.task.TimeoutTask

import yo.lib.mp.gl.landscape.core.DeleteLandscapeFilesTask
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeServerVersionCheckTask
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestLoadTask
import yo.lib.mp.model.landscape.LandscapeServer

class PhotoLandscape(
    var url: String?
) : Landscape() {
    private val  viewsController : PhotoViewsController
    private var preloadTask: CompositeTask? = null
    /**
     * Set to true once the main-thread task succeeds, which happens before the glInfo sync has
     * finished.
     */
    var isManifestLoaded = false
        private set
    private lateinit var glInfo: LandscapeInfo
    private val onLandscapeManifestLoad: Task2.OnFinishCallback
    private val glAfterMainPreloadFinish: Task2.OnFinishCallback
    private val glAfterGlInfoInit: Task2.OnFinishCallback


    init {
        viewsController = PhotoViewsController()
        rootPart.add(viewsController)
        // Runs when the manifest load ends. Only remote landscapes get their file expiration and
        // version-check timestamps updated, and then both the info and the collection are saved.
        onLandscapeManifestLoad = Task2.OnFinishCallback { e ->
            val loadTask = e.task as LandscapeManifestLoadTask
            if (loadTask.isCancelled) return@OnFinishCallback
            if (loadTask.error != null) return@OnFinishCallback
            if (isDisposed) return@OnFinishCallback
            val info = LandscapeInfoCollection.get(loadTask.getLandscapeId())
            if (info == null) {
                val e = IllegalStateException("info is null")
                val report = ErrorReporter
                report.setString("url", url.toString())
                report.setString("loadTask.getLandscapeId()", loadTask.getLandscapeId())
                report.captureException(e)
                return@OnFinishCallback
            }
            val id = checkNotNull(info.getId())
            if (LandscapeInfo.isRemote(id)) {
                updateLandscapeFileTimestamp(info)
                startCheckVersionTaskIfRequired(info)
                info.apply()
                LandscapeInfoCollection.apply()
            }
        }
        // The sync task is added to preloadTask, so the preload composite also waits for it.
        // glAfterGlInfoInit runs once it completes.
        glAfterMainPreloadFinish = Task2.OnFinishCallback {
            if (!it.task.isSuccess) return@OnFinishCallback
            isManifestLoaded = true
            glInfo = LandscapeInfo(url.toString())
            val childTask = glInfo.syncToMainInfo()
            checkNotNull(preloadTask).add(childTask)
            childTask.onFinishCallback = glAfterGlInfoInit
        }
        glAfterGlInfoInit = Task2.OnFinishCallback {
            if (!it.task.isSuccess) return@OnFinishCallback
            // The synced info must already hold a manifest before it can become the landscape's
            // info.
            check(glInfo.hasManifest)
            info = glInfo
            assetsDir = glInfo.getLocalPath()
            viewsController.afterManifestPreload(checkNotNull(preloadTask))
        }
    }

    private fun createMainPreloadTask(): CompositeTask {
        // The LandscapeInfoCollection is read and changed here, so this must run on the main
        // thread; ThreadSwitchTask arranges that.
        Platform.getMainThreadController().assertThread()
        val result = CompositeTask()
        result.name = "PhotoLandscape.mainTask()"
        var url = this.url.toString()
        var landscapeInfo = LandscapeInfoCollection.get(url)
        // An unknown URL gets a new info entry in the collection, so later lookups by the same URL
        // find it.
        if (landscapeInfo == null) {
            landscapeInfo = LandscapeInfo(url)
            LandscapeInfoCollection.put(landscapeInfo)
        }

        if (landscapeInfo.isRedownloadPending) {
            // check if we have downloaded version
            var shortId = LandscapeServer.parseShortId(url)
            var localDir = LandscapeServer.resolveCachePath(shortId)
            // With a cached copy on disk, the pending flag is cleared only after the delete task
            // succeeds. With no copy, it is cleared right away because there is nothing to delete.
            if (RsFile(localDir).exists()) {
                val deleteLandscapeFilesTask = DeleteLandscapeFilesTask(url)
                // The delete task is added before the manifest load task.
                result.add(deleteLandscapeFilesTask, false, "successive")
                deleteLandscapeFilesTask.onFinishSignal.add(EventDispatcher<Event?> {
                    if (deleteLandscapeFilesTask.isSuccess) {
                        landscapeInfo.isRedownloadPending = false
                        landscapeInfo.apply()
                        LandscapeInfoCollection.apply()
                    }
                })
            }
            else {
                landscapeInfo.isRedownloadPending = false
                landscapeInfo.apply()
                LandscapeInfoCollection.apply()
            }
        }

        val landscapeManifestLoadTask = LandscapeManifestLoadTask(url.toString())
        landscapeManifestLoadTask.onFinishCallback = (onLandscapeManifestLoad)
        result.add(landscapeManifestLoadTask, false, "successive")
        return result
    }

    private fun startCheckVersionTaskIfRequired(info: LandscapeInfo) {
        val id = info.getId()
        val currentTimestamp = TimeUtil.currentTimeMillis()
        val lastCheckTimestamp = info.getServerVersionCheckTimestamp()
        if (!LandscapeInfo.isRemote(id)) return
        // A landscape that has never been checked is checked now.
        // Otherwise a check needs more than 24 h since the last one: 24 * 3600 * 1000 = 86,400,000 ms.
        if (!TimeUtil.isUnset(lastCheckTimestamp) && currentTimestamp <= lastCheckTimestamp + 24 * 3600 * 1000) return
        DebugLog.log("CheckLandscapeServerVersion for $id")
        // The timestamp is saved before the check task starts, so a check that fails still counts
        // as done for the next 24 hours.
        info.setServerVersionCheckTimestamp(currentTimestamp)
        LandscapeServerVersionCheckTask(id).start()
    }

    private fun updateLandscapeFileTimestamp(info: LandscapeInfo) {
        val lastUsed = info.getFilesExpirationGmt()
        val folderName = info.getId()
        DebugLog.log("PhotoLandscape.updateLandscapeFileTimestamp(), id=$folderName, lastUsed=" + if (TimeUtil.isUnset(lastUsed)) "?" else TimeUtil.formatDateTime(lastUsed) + " GMT")
        // Moves the expiration to 7 days from now: 1000 * 60 * 60 * 24 * 7 = 604,800,000 ms.
        info.setFilesExpirationGmt(TimeUtil.currentTimeMillis() + 1000L * 60 * 60 * 24 * 7)
    }

    override fun doContributePreloadTask(parent: CompositeTask) {
        val task = CompositeTask()

        // The main preload task is built lazily on the main-thread controller when the switch task
        // runs.
        val mainTask = ThreadSwitchTask(Platform.getMainThreadController(), object : TaskBuilder {
            override fun build(): Task2 {
                return createMainPreloadTask()
            }
        })
        mainTask.onFinishCallback = (glAfterMainPreloadFinish)
        task.add(mainTask)

        task.name = "PhotoLandscape.myLoadTask, uri=" + url
        task.onStartSignal.add(EventDispatcher<Event?> {
            task.let(this::contentLoadTaskStart)
        })
        // The parent gets a 2000 ms TimeoutTask around the composite, not the composite itself.
        // preloadTask keeps the inner composite so later callbacks and doDispose can reach it.
        parent.add(TimeoutTask(2000L, task), false, "successive")
        task.name = "PhotoLandscape.myPreloadTask, uri=" + url
        preloadTask = task
    }

    override fun doDispose() {
        // A preload that has not finished is cancelled, and the reference is cleared either way.
        var preloadTask: Task2? = preloadTask
        if (preloadTask != null) {
            if (!preloadTask.isFinished) {
                preloadTask.cancel()
            }
            this.preloadTask = null
        }
        super.doDispose()
    }

    override fun doInit() {
        viewsController.init()
    }

    /**
     * Uses the manifest name when it exists, then the URL, then the default string.
     */
    override fun toString(): String {
        val info = info
        if (info != null) {
            val name = info.getManifest().getName()

            if (name != null) return name
        }
        val url = url
        return url?.toString() ?: super.toString()
    }

    companion object
}
