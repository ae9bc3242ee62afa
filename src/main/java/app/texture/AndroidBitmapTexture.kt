/*
 * Holds a bitmap-backed texture whose pixels arrive through a BitmapTextureLoadTask made by its
 * factory and handed in through applyBitmap. applyBitmap copies size and pixel format from the
 * bitmap, registers the texture with its manager and dispatches a change event. buildGlTexture
 * then uploads the pixel buffer through AndroidTexture.createGlTexture. After upload, or on
 * dispose, scheduleBitmapUpload drops the buffer at once and releases the bitmap on the main
 * thread, choosing the release route from whichever of path or locator is set. buildGlTexture
 * returns false until applyBitmap has supplied a non-null bitmap.
 */
package app.texture

import bitmaps.Bitmaps
import core.DebugLog
import m6.ErrorReporter
import platform.Platform as Threads
import gl.BufferTextureData
import locators.Locator
import locators.PathLocator
import rs.lib.android.bitmap.RsBitmap
import rs.lib.mp.pixi.PixiDebug
import rs.lib.mp.pixi.TextureManager
import zip.ZipLocator

/**
 * Texture that has created as a result of loading a bitmap asynchronously.
 */
open class AndroidBitmapTexture : AndroidTexture {

    var locator: Locator? = null
        private set

    var path: String? = null
        private set

    /**
     * The bitmap that is used to build OpenGL texture.
     */
    var bitmap: RsBitmap? = null
        private set

    /**
     * Set by the first applyBitmap with a non-null bitmap and never cleared in this class, so once
     * it is true, buildGlTexture treats a missing bitmap or data as an error rather than as not
     * yet loaded.
     */
    private var ready = false

    constructor(manager: TextureManager, filter: Int) : super(manager, filter)

    /**
     * Each of these two constructors sets exactly one of path and locator; the release route in
     * scheduleBitmapUpload and the loader choice in BitmapTextureLoadTask.doStart both depend on
     * which one is set.
     */
    constructor(manager: TextureManager, path: String, filter: Int, extraHeight: Int) : this(manager, filter) {
        this.path = path
        name = path + ", renderer=" + this.manager.renderer.name
        this.extraHeight = extraHeight
        loadTaskFactory = BitmapTextureLoadTask.BitmapTextureLoadTaskFactory(this)
    }

    constructor(manager: TextureManager, locator: Locator, filter: Int, extraHeight: Int) : this(manager, filter) {
        this.locator = locator
        this.extraHeight = extraHeight
        loadTaskFactory = BitmapTextureLoadTask.BitmapTextureLoadTaskFactory(this)
    }

    fun applyBitmap(b: RsBitmap?) {
        bitmap = b
        if (b == null) return
        width = b.width
        height = b.height
        // contentHeight keeps the bitmap's real row count while height may grow to extraHeight
        // below; e.g. a 100-row bitmap with extraHeight 128 gives height 128 and contentHeight
        // 100, so createGlTexture allocates 128 rows and fills only 100.
        contentHeight = height
        when (b.format) {
            RsBitmap.Format.RGBA -> {
                // GL_RGBA
                format = 6408
                bytesPerPixel = 4
            }

            RsBitmap.Format.GRAYSCALE -> {
                // GL_LUMINANCE
                format = 6409
                bytesPerPixel = 1
            }

            else -> {}
        }
        // A bitmap whose buffer is null leaves data null, and buildGlTexture later throws on it.
        data = b.buffer()?.let { BufferTextureData(it) }
        ready = true
        if (extraHeight > height) {
            height = extraHeight
        }
        // -1 means no extra height; an extraHeight below the content, e.g. 64 for 100 rows, is
        // raised to 100 and reported, while height is already 100, so no rows are cut.
        if (extraHeight != -1 && extraHeight < contentHeight) {
            extraHeight = contentHeight
            ErrorReporter.addInt("height", height)
            ErrorReporter.addInt("extraHeight", extraHeight)
            ErrorReporter.report(IllegalStateException("extraHeight < height"))
        }
        // Registration happens once per texture, whether here or in createGlTexture, because both
        // check and set isRegistered.
        if (!isRegistered) {
            manager.register(this)
            isRegistered = true
        }
        onChange.dispatch(rs.lib.mp.event.Event("change"))
    }

    override fun buildGlTexture(): Boolean {
        if (isCreated) return true
        if (!ready) return false
        val bitmap = this.bitmap
        val p = data
        // Reached when ready is true but the bitmap or its buffer is gone; path, name and locator
        // are recorded before throwing.
        if (bitmap == null || p == null) {
            ErrorReporter.addString("path", path)
            ErrorReporter.addString("name", name)
            ErrorReporter.addString("resource", locator.toString())
            throw NullPointerException("bitmap is null")
        }
        if (PixiDebug.enabled) {
            DebugLog.debug("buildGlTextureFromRsBitmap(), path=${path}, texture.filter=" + filter + ", name=" + name)
        }
        val result = super.createGlTexture(p)
        // The pixels now live in the GL texture, so the CPU-side copy is dropped right after
        // upload.
        scheduleBitmapUpload()
        return result
    }

    /**
     * Clearing path and locator makes the later release go through the bitmap's own release with
     * the texture name instead of through Bitmaps.
     */
    fun replaceBitmap(bitmap: RsBitmap) {
        path = null
        locator = null
        applyBitmap(bitmap)
    }

    override fun dispose() {
        if (isDisposed) {
            DebugLog.warning("texture is already disposed, skipped, path=" + path)
            return
        }
        // Frees the bitmap before the GL side is disposed; if it was already released after
        // upload, the posted block finds bitmap null and does nothing.
        scheduleBitmapUpload()
        super.dispose()
    }

    fun scheduleBitmapUpload() {
        // data is cleared on the calling thread straight away, while the bitmap field is cleared
        // and the bitmap released later inside the posted block.
        data = null
        // The bitmap is released on the main thread
        Threads.mainController().post {
            // A second call, e.g. dispose after buildGlTexture, finds the bitmap already cleared
            // by the first block and returns here.
            val b = bitmap ?: return@post
            applyBitmap(null)
            val resource = locator
            if (path == null && resource == null) {
                val name = name ?: throw IllegalStateException("Required value was null.")
                b.release(name)
                return@post
            }
            val path = path
            if (path != null) {
                Bitmaps.release(path)
                return@post
            }
            if (resource == null) {
                throw IllegalStateException("Unexpected input, path=${path}, resource=${resource}")
            }
            if (resource is PathLocator) {
                Bitmaps.release(resource.path)
            } else if (resource is ZipLocator) {
                Bitmaps.releaseEntry(resource.entry)
            } else {
                throw IllegalStateException("Unexpected locator")
            }
        }
    }

    override val isMobileBitmapDisposeEnabled: Boolean
        get() = true
}
