/*
 * Wraps a GL texture created through GLES20 and keeps the texture manager's usedMemory in step
 * with the storage it allocates. createGlTexture turns the sized format field into a base format
 * for upload while keeping the sized value as internalFormat. It then allocates the texture,
 * uploads the given data (all of it, or only contentHeight rows when extraHeight is set), applies
 * parameters and registers with the manager. resize either reallocates storage of an existing 2D
 * texture or, before creation, stores the new size and builds. Each allocation subtracts the old
 * memorySize from usedMemory and then adds byteSize.
 */
package app.texture

import android.opengl.GLES20
import common.BuildConfig
import core.DebugLog
import gl.Gl
import gl.ImageData
import gl.TextureData
import rs.lib.mp.pixi.Texture
import rs.lib.mp.pixi.TextureManager

open class AndroidTexture : Texture {

    /**
     * Sized format passed to glTexImage2D; 0 until the first createGlTexture.
     */
    private var internalFormat = 0

    /**
     * Base format that format was turned into on the last createGlTexture; while format still
     * equals it, a rebuild keeps the sized internalFormat.
     */
    private var baseFormat = 0

    constructor(textureManager: TextureManager, filter: Int) : super(textureManager, filter)

    constructor(manager: TextureManager, filter: Int, wrap: Int, mipmap: Int,
                type: Int, flags: Int) : super(manager, filter, wrap, mipmap, type, flags)

    constructor(manager: TextureManager, filter: Int, wrap: Int, mipmap: Int,
                mpData: ImageData, flags: Int) : super(manager, filter, wrap, mipmap, mpData, flags)

    override fun resize(width: Int, height: Int) {
        if (isCreated) {
            // A created texture keeps its storage when the size is unchanged, and only TEXTURE_2D
            // targets are reallocated.
            if (this.width == width && this.height == height) return
            val textureTarget = target
            if (textureTarget != Gl.TEXTURE_2D) return
            with(manager) { usedMemory = usedMemory - memorySize }
            memorySize = 0
            this.width = width
            this.height = height
            val maxSize = manager.renderer.maxTextureSize
            // Each side is clamped on its own, e.g. 4096x1024 with a maximum of 2048 becomes
            // 2048x1024.
            if (Math.max(width, height) > maxSize) {
                DebugLog.warning("Texture.resize() texture $name size greater than maximum size ($width" + "x$height)")
                this.width = Math.min(this.width, maxSize)
                this.height = Math.min(this.height, maxSize)
            }
            Gl.bindTexture(target, textureId)
            // Passing null allocates empty storage, so the previous pixels are not kept across a
            // resize.
            GLES20.glTexImage2D(
                target, 0, internalFormat, this.width, this.height, 0,
                format, dataType, null
            )
            if (BuildConfig.DEBUG) {
                Gl.checkError("Texture.resize()")
            }
            memorySize = byteSize
            with(manager) { usedMemory = usedMemory + memorySize }
        } else {
            // Before creation only the size is stored, and buildGlTexture then allocates at that
            // size.
            this.width = width
            this.height = height
            buildGlTexture()
        }
    }

    open val byteSize: Int
        get() {
            // bytesPerPixel is doubled for 16-bit float formats and quadrupled for 32-bit ones,
            // while TWO_BYTE_FORMAT always counts 2 bytes whatever bytesPerPixel holds.
            var byteCount = bytesPerPixel
            if (internalFormat == Gl.RGBA16F || internalFormat == Gl.R16F || internalFormat == Gl.RG16F || internalFormat == Gl.RGB16F) {
                byteCount *= 2
            } else if (internalFormat == Gl.RGBA32F || internalFormat == Gl.R32F || internalFormat == Gl.RG32F || internalFormat == Gl.RGB32F) {
                byteCount *= 4
            } else if (internalFormat == Gl.TWO_BYTE_FORMAT) {
                byteCount = 2
            }
            var result = width * height * byteCount
            // Mipmap levels
            if ((filter and 8) != 0) {
                var w = width
                var h = height
                // Each level halves both sides with integer division; e.g. 4x4 at 4 bytes gives
                // 64, plus 16 for 2x2, plus 4 for 1x1, 84 in all.
                while (w > 1 || h > 1) {
                    result += w / 2 * (h / 2) * byteCount
                    w /= 2
                    h /= 2
                }
            }
            return result
        }

    protected fun createGlTexture(source: TextureData?): Boolean {
        if (isCreated) return true
        // internalFormat takes format on the first build or when format changed since the last
        // conversion; e.g. RGBA16F becomes internalFormat and format turns into RGBA, so a later
        // rebuild with format still RGBA keeps RGBA16F.
        if (internalFormat == 0 || format != baseFormat) internalFormat = format
        format@ run {
            if (format == Gl.R8) {
                format = Gl.RED
            } else if (format == Gl.RGBA8) {
                format = Gl.RGBA
            } else if (format == Gl.RGBA16F) {
                format = Gl.RGBA
            } else if (format == Gl.RGBA32F) {
                format = Gl.RGBA
            } else if (format == Gl.R16F) {
                format = Gl.RED
            } else if (format == Gl.R32F) {
                format = Gl.RED
            } else if (format == Gl.RG16F) {
                format = Gl.RG
            } else if (format == Gl.RG32F) {
                format = Gl.RG
            } else if (format == Gl.RGB16F) {
                format = Gl.RGB
            } else if (format == Gl.RGB32F) {
                format = Gl.RGB
            }
        }
        // Remembered so the next createGlTexture can tell an already converted format from a newly
        // set one.
        baseFormat = format
        val buf = IntArray(1) { 0 }
        Gl.genTextures(1, buf)
        textureId = buf[0]
        Gl.bindTexture(target, textureId)
        // Rows are read tightly packed, which one-byte-per-pixel data with widths not a multiple
        // of 4 needs.
        Gl.pixelStorei(Gl.UNPACK_ALIGNMENT, 1)
        if (extraHeight == -1) {
            GLES20.glTexImage2D(
                target, 0, internalFormat, width, height, 0,
                format, dataType, source?.buffer()
            )
        } else {
            // With extraHeight set, the full height is allocated empty and only the first
            // contentHeight rows are filled; the rows below have no defined content.
            GLES20.glTexImage2D(
                target, 0, internalFormat, width, height, 0,
                format, dataType, null
            )
            if (contentHeight != -1) {
                GLES20.glTexSubImage2D(
                    target, 0, 0, 0, width, contentHeight,
                    format, dataType, source?.buffer()
                )
            }
        }
        applyParameters()
        isCreated = true
        if (BuildConfig.DEBUG) {
            Gl.checkError("Texture.createGLTexture() \"$name\" ${width}x${height}")
        }
        if (!isRegistered) {
            manager.register(this)
            isRegistered = true
        }
        // The previous memorySize is taken off the manager's usedMemory and replaced by the new size.
        with(manager) { usedMemory = usedMemory - memorySize }
        memorySize = byteSize
        with(manager) { usedMemory = usedMemory + memorySize }

        return true
    }

    /**
     * Only logs a warning and leaves the texture state unchanged.
     */
    override fun check() {
        if (!Gl.isTexture(textureId))
            DebugLog.warning("Texture.check() glIsTexture() failed ($name)")
    }


    /**
     * Uses whatever data holds; a null data allocates storage without pixels.
     */
    override fun buildGlTexture(): Boolean {
        return createGlTexture(data)
    }
}
