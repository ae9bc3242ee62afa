/*
 * Loads a bitmap for an AndroidBitmapTexture and turns it into a GL texture in two stages. doStart
 * creates the texture if none was given, skips loading when the texture already holds a bitmap,
 * and otherwise starts a BitmapLoadTask chosen from the texture's path or locator. finishListener
 * then checks, in order, renderer disposal, loader cancellation, loader error, a missing bitmap
 * and a texture that is disposed or already filled. In the normal case it applies the bitmap,
 * posts buildGlTexture to the renderer and finishes; a bitmap that is not applied after an error
 * or a late arrival is released through the loader.
 */
package app.texture

import bitmaps.BitmapLoadTask
import core.DebugLog
import locators.Locator
import locators.PathLocator
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.pixi.GlTextureLoadTask
import rs.lib.mp.pixi.PixiDebug
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.Texture
import rs.lib.mp.pixi.TextureLoadTask
import rs.lib.mp.task.TaskEvent
import zip.ZipLocator

/**
 * Creates OpenGL texture in two simple steps: load bitmap first and convert
 * it to the OpenGL texture second.
 */
class BitmapTextureLoadTask : GlTextureLoadTask {

    /**
     * Empty when the task was built from a locator; createTexture uses that to pick which texture
     * constructor to call.
     */
    private var path: String

    /**
     * Holds a PathLocator with an empty path when the task was built from a path, and is then
     * never read.
     */
    private var locator: Locator

    private val renderer: Renderer

    private var loader: BitmapLoadTask? = null

    constructor(renderer: Renderer, locator: Locator, texture: Texture?) {
        this.locator = locator
        path = ""
        name = "resource:${locator}"
        this.renderer = renderer
        // Must run on the thread of threadController, otherwise the constructor throws.
        if (!threadController.isCurrentThread()) throw RuntimeException("main thread, resource=$locator")
        this.texture = texture
    }

    constructor(renderer: Renderer, path: String, texture: Texture?) {
        locator = PathLocator("")
        this.path = path
        name = path
        this.renderer = renderer
        if (!threadController.isCurrentThread()) throw RuntimeException("main thread, path=$path")
        this.texture = texture
    }

    /**
     * Used by the factory, so the task reuses the existing texture and doStart does not create
     * one.
     */
    constructor(texture: AndroidBitmapTexture) {
        this.texture = texture
        name = texture.path ?: ("resource:" + texture.locator)
        path = texture.path ?: ""
        locator = texture.locator ?: PathLocator("")
        renderer = texture.manager.renderer
    }

    override fun doStart() {
        if (texture == null) {
            createTexture()
        }
        if (!threadController.isCurrentThread()) {
            throw RuntimeException("main thread, expecting GL thread")
        }
        if (PixiDebug.enabled) {
            DebugLog.debug("BitmapTextureLoadTask.doStart(), path=${bitmapTexture.path}, resource=${bitmapTexture.locator}")
        }
        // A texture that already has its bitmap finishes at once without loading.
        if (bitmapTexture.bitmap != null) {
            done()
            return
        }
        val path = bitmapTexture.path
        val resource = bitmapTexture.locator
        val loader = when {
            // A path wins over a locator; only PathLocator and ZipLocator are supported, and any
            // other locator throws.
            path != null -> BitmapLoadTask(path, renderer.name)
            resource == null -> throw IllegalStateException("Unexpected input, path=${path}, resource=${resource}")
            else -> when (resource) {
                is PathLocator -> BitmapLoadTask(resource.path, renderer.name)
                is ZipLocator -> BitmapLoadTask(resource.archive, resource.entry, renderer.name)
                else -> throw IllegalStateException("Unexpected locator")
            }
        }
        // Kept so doCancel can detach the listener and cancel this loader.
        this.loader = loader
        loader.onFinishSignal.add(finishListener)
        loader.start()
    }

    override fun doCancel() {
        loader?.let{
            // Removing the listener before cancelling keeps the cancelled loader's finish away
            // from finishListener.
            it.onFinishSignal.remove(finishListener)
            it.cancel()
            loader = null
        }
    }

    override fun doFinish(e: TaskEvent)  {

    }

    private val finishListener = object : EventDispatcher<Event?> {
        override fun onEvent(event: Event?) {
            loader = null
            // This task's own cancellation is only logged; handling goes on with the loader's
            // outcome below.
            if (isCancelled) {
                DebugLog.warning("onBitmapLoadFinish, this task cancelled")
            }
            val task = (event as TaskEvent).task
            val loader = task as BitmapLoadTask
            loader.onFinishSignal.remove(this)
            val tex = requireTexture()
            val rendererRef = tex.manager.renderer
            // A disposed renderer ends the task with an error before the loader's own state is
            // looked at.
            if (rendererRef.isDisposed) {
                errorFinish(
                    RsError(
                        "error",
                        "renderer is null"
                    )
                )
                return
            }
            val cancelled = loader.isCancelled
            // A cancelled loader cancels this task too.
            if (cancelled) {
                cancel()
                return
            }
            val error = loader.error
            if (error != null) {
                errorFinish(error)
                loader.releaseBitmap()
                return
            }
            val bitmap = loader.bitmap
            if (bitmap == null) {
                val s = "SimpleTextureLoadTask.onBitmapLoadFinish()" + ", task.getBitmap() is null" +
                        ", name=" + bitmapTexture.name + ", error=" + loader.error +
                        ", cancelled=" + loader.isCancelled + ", finished=" + loader.isFinished
                DebugLog.warning(s)
                errorFinish(RsError("error", s))
                loader.releaseBitmap()
                return
            }
            // The loaded bitmap is released instead of applied when the texture was disposed
            // meanwhile or another load already filled it, and the task still completes normally.
            if (tex.isDisposed || bitmapTexture.bitmap != null) {
                DebugLog.debug(
                    "rare case to release bitmap, bitmapTexture.name=" + bitmapTexture.name
                )
                loader.releaseBitmap()
                done()
                return
            }
            // applyBitmap runs on the listener's thread and registers the texture, while the GL
            // build is posted to the renderer and skipped if the texture is disposed by then.
            bitmapTexture.applyBitmap(bitmap)
            // The GL texture is built on the renderer's thread
            rendererRef.post { if (tex.isDisposed) return@post; tex.buildGlTexture() }
            done()
        }
    }

    private fun createTexture() {
        // An empty path means the task came from a locator.
        texture = if (path == "") {
            AndroidBitmapTexture(renderer.textureManager, locator, filter, extraHeight)
        } else {
            AndroidBitmapTexture(renderer.textureManager, path, filter, extraHeight)
        }
    }

    /**
     * Throws ClassCastException when texture is not an AndroidBitmapTexture.
     */
    val bitmapTexture: AndroidBitmapTexture
        get() = texture as AndroidBitmapTexture


    /**
     * Creates load tasks for the given texture.
     */
    class BitmapTextureLoadTaskFactory(private val texture: AndroidBitmapTexture)
        : TextureLoadTask.Factory() {
        /**
         * Each create call returns a new task bound to the same texture.
         */
        override fun create() = BitmapTextureLoadTask(texture = texture)
    }
}
