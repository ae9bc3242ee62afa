/*
 * Loads a texture for a server path and version as one composite task. A thread switch task builds
 * and runs a chain that optionally initialises the file system and then downloads the file. When
 * that succeeds, a texture load task is added. The download callback sets bitmapPath and
 * createTexture reads it, so texture creation depends on a successful download. The outer task's
 * finish maps onto the BaseTexture lifecycle: a cancel is ignored, an error goes to errorFinish,
 * and success goes to done. Each loaded texture gets a factory that can build a new AppdataTexture
 * for the same source.
 */
package yo.lib.mp.gl.core

import core.DebugLog
import platform.Platform

import rs.lib.mp.file.FileDownloadTask
import rs.lib.mp.file.FileSystem
import rs.lib.mp.pixi.BaseTexture
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.Texture
import rs.lib.mp.pixi.TextureFactory
import rs.lib.mp.pixi.TextureLoadTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.TaskBuilder
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.Task2
import rs.lib.mp.task.Task2.OnFinishCallback
import rs.lib.mp.task.ThreadSwitchTask

import yo.lib.mp.model.appdata.AppdataFileDownloadTask

/**
 * Returns texture by location from the server.
 */
class AppdataTexture(private val renderer: Renderer, private val serverPath: String, private val version: Long) : BaseTexture() {
    private lateinit var bitmapPath: String
    /**
     * Set for the span of one load; cleared when that load finishes or is cancelled.
     */
    private var loadTask: CompositeTask? = null

    init {
        // A retry calls load again, which builds a fresh task chain.
        userCanRetryAfterError = true
    }

    override fun doStart() {
        load()
    }

    override fun doCancel() {
        // Only a running task is cancelled, but the reference is dropped in every case.
        loadTask?.let {
            if (it.isRunning) it.cancel()
            loadTask = null
        }
    }

    override fun doRetry(repeat: Boolean) {
        load()
    }

    private fun createTexture() {
        // Runs as the last step of loadTask and uses the file path stored by onFileDownloaded.
        val task = TextureFactory.createTextureTask(renderer, bitmapPath, texture)
        task.filter = filter
        task.onFinishCallbackFun = {
            val task = it.task as TextureLoadTask
            DebugLog.log("task.isSuccess=${task.isSuccess}, task.error=${task.error}")
            if (task.isSuccess) {
                val texture = task.requireTexture()
                // The factory lets this texture be recreated later from the same server path,
                // version and filter.
                texture.textureFactory = AppdataTextureFactory(texture, renderer, serverPath, version, filter)
                this.texture = texture
            }
        }
        // checkNotNull throws if loadTask has already been cleared by a cancel or a finish.
        checkNotNull(loadTask).add(task)
    }

    private fun onFileDownloaded(task: FileDownloadTask) {
        val tempFile = checkNotNull(task.resultFile)
        bitmapPath = tempFile.path
    }


    private fun createDownloadTask(): FileDownloadTask {
        val task = AppdataFileDownloadTask(serverPath, version)
        task.onFinishCallback = object : OnFinishCallback {
            override fun onFinish(event: TaskEvent) {
                // A cancelled or failed download leaves bitmapPath unset; createTexture is then
                // skipped because the thread switch task's success is checked first.
                if (task.isCancelled) {
                    return
                }
                val error = task.error
                if (error != null) {
                    return
                }
                onFileDownloaded(task)
            }
        }
        return task
    }

    private fun load() {
        val loadTask = CompositeTask()
        this.loadTask = loadTask
        loadTask.name = "AppdataTextureDownloadTask.loadTask"
        loadTask.onFinishCallback = object : OnFinishCallback {
            override fun onFinish(event: TaskEvent) {
                // Cleared before the result is handled, so a doCancel after finishing does
                // nothing.
                this@AppdataTexture.loadTask = null
                val error = loadTask.error
                DebugLog.log("loadTask.error=${loadTask.error}, serverPath=${serverPath}")
                if (loadTask.isCancelled) {
                    return
                }
                if (error != null) {
                    errorFinish(error)
                    return
                }
                done()
            }
        }
        // The builder creates the chain: file-system init if the platform provides one, then the
        // download, both added as successive steps.
        val task = ThreadSwitchTask(Platform.threadHandler(), object : TaskBuilder {
            override fun build(): Task2 {
                val c = CompositeTask()
                c.name = "AppdataTextureDownloadTask.c"
                val initTask = FileSystem.createInitTask()
                if (initTask != null) {
                    c.add(initTask, false, "successive")
                }
                c.add(createDownloadTask(), false, "successive")
                return c
            }
        })
        task.onFinishCallback = object : OnFinishCallback {
            override fun onFinish(event: TaskEvent) {
                if (!task.isSuccess) {
                    return
                }
                createTexture()
            }
        }
        loadTask.add(task)
        loadTask.start()
    }

    class AppdataTextureFactory(
        private val texture: Texture,
        private var renderer: Renderer,
        private val serverPath: String,
        private val version: Long,
        private val filter: Int
    ) : BaseTexture.BaseTextureFactory() {

        override fun create(): BaseTexture {
            val texture = AppdataTexture(renderer, serverPath, version)
            // The new instance starts with the texture already loaded and the same filter.
            texture.texture = this.texture
            texture.filter = filter
            return texture
        }
    }
}
