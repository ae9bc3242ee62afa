package yo.lib.gl.stage.landscape.photo

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import app.texture.AndroidBitmapTexture
import device.DeviceFlags
import geometry.SizeUtil
import platform.Platform
import rs.lib.android.bitmap.RsBitmap
import rs.lib.android.bitmap.TextureUtil
import rs.lib.mp.RsError
import rs.lib.mp.pixi.TextureLoadTask
import rs.lib.mp.task.TaskEvent
import util.StringUtil
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeViewInfo
import java.io.File
import java.io.InputStream
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import kotlin.math.floor

/**
 * Loads the picture of a photo landscape view into [bitmapTexture]: its photo ("photo.jpg") with
 * the mask ("mask.png", white where the sky is) as alpha, so the sky shows through; files of a
 * view with an id are named "<id>_photo.jpg" .... They are read where the landscape's files are (a
 * zip behind a content URI, the assets, a local zip or folder) on a thread of their own, reduced to
 * the screen's size. With [createMaskBitmap8] the mask is also kept as an ALPHA_8 bitmap
 * ([maskBitmap8], alpha 255 on the sky) for finding where the land is.
 */
class PhotoTextureLoadTask(val bitmapTexture: AndroidBitmapTexture, private val viewInfo: LandscapeViewInfo) : TextureLoadTask() {
    /** Makes the top row of pixels transparent, so the sky never bleeds out of the photo's edge. */
    var cleanAlphaForFirstPixelRow = false
    var createMaskBitmap8 = false
    var maskBitmap8: Bitmap? = null
        private set
    private var rsBitmap: RsBitmap? = null
    private var sampleSize = 1

    init {
        texture = bitmapTexture
        name = "PhotoTextureLoadTask, url=" + viewInfo.landscapeInfo.id + ", view=" + viewInfo.id
    }

    private fun fileName(name: String) = viewInfo.id?.let { it + "_" + name } ?: name

    override fun doStart() {
        Thread { load() }.start()
    }

    private fun load() {
        var mask: Bitmap? = null
        try {
            val photoName = fileName("photo.jpg")
            val bounds = BitmapFactory.Options().also { it.inJustDecodeBounds = true }
            openLandscapeFile(viewInfo.landscapeInfo, photoName)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            if (bounds.outWidth <= 0) throw java.io.FileNotFoundException(photoName)
            val viewSize = SizeUtil.resolveViewSize(DeviceFlags.screenWidth(), DeviceFlags.screenHeight())
            sampleSize = if (viewSize <= 0) 1 else StringUtil.toSampleSize(floor(bounds.outWidth.toDouble() / viewSize).toInt())
            var photo: Bitmap? = null
            while (photo == null) {
                try {
                    photo = decode(photoName, Bitmap.Config.ARGB_8888)
                    mask = decode(fileName("mask.png"), Bitmap.Config.ARGB_8888)
                } catch (e: OutOfMemoryError) {
                    photo?.recycle()
                    photo = null
                    if (sampleSize >= 16) throw e
                    sampleSize *= 2
                }
            }
            val w = photo.width
            val h = photo.height
            val pixels = IntArray(w * h)
            photo.getPixels(pixels, 0, w, 0, 0, w, h)
            photo.recycle()
            if (mask != null) {
                if (mask.width != w || mask.height != h) mask = Bitmap.createScaledBitmap(mask, w, h, true)
                val m = IntArray(w * h)
                mask!!.getPixels(m, 0, w, 0, 0, w, h)
                for (i in pixels.indices) pixels[i] = (255 - (m[i] and 0xff) shl 24) or (pixels[i] and 0xffffff)
                if (createMaskBitmap8) {
                    val m8 = Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8)
                    for (i in m.indices) m[i] = (m[i] and 0xff) shl 24
                    m8.setPixels(m, 0, w, 0, 0, w, h)
                    maskBitmap8 = m8
                }
            }
            if (cleanAlphaForFirstPixelRow) for (x in 0 until w) pixels[x] = pixels[x] and 0xffffff
            val argb = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
            val result = TextureUtil.createRsBitmap(argb, TextureUtil.defaultFormat(), checkNotNull(name))
            argb.recycle()
            // Nothing is posted once the thread controller is disposed.
            if (threadController.isDisposed()) {
                result.release()
                recycleMask()
                return
            }
            threadController.post {
                if (isFinished || isCancelled) {
                    result.release()
                    recycleMask()
                    return@post
                }
                rsBitmap = result
                done()
            }
        } catch (e: Exception) {
            onError(e.toString())
        } catch (e: OutOfMemoryError) {
            onError(e.toString())
        } finally {
            mask?.recycle()
        }
    }

    private fun onError(details: String) {
        threadController.post {
            recycleMask()
            if (!isFinished && !isCancelled) errorFinish(RsError("error", "Can't load landscape", details))
        }
    }

    private fun recycleMask() {
        maskBitmap8?.recycle()
        maskBitmap8 = null
    }

    private fun decode(fileName: String, config: Bitmap.Config): Bitmap? {
        val options = BitmapFactory.Options()
        options.inSampleSize = sampleSize
        options.inPreferredConfig = config
        options.inMutable = true
        return openLandscapeFile(viewInfo.landscapeInfo, fileName)?.use { BitmapFactory.decodeStream(it, null, options) }
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (isCancelled || error != null) return
        bitmapTexture.replaceBitmap(checkNotNull(rsBitmap))
        bitmapTexture.sampleSize = sampleSize
    }

    override fun doCancel() {
        recycleMask()
    }

    class Builder(private val texture: AndroidBitmapTexture, private val viewInfo: LandscapeViewInfo) : TextureLoadTask.Builder() {
        var cleanAlphaForFirstPixelRow = false

        override fun create(): TextureLoadTask {
            val task = PhotoTextureLoadTask(texture, viewInfo)
            task.cleanAlphaForFirstPixelRow = cleanAlphaForFirstPixelRow
            return task
        }
    }

    companion object {
        /**
         * Opens the file [fileName] of a landscape, or null when it has none: an entry of the zip a
         * content URI gives, an asset under the landscape's asset folder, an entry of its local zip
         * or a file of its folder.
         */
        @JvmStatic
        fun openLandscapeFile(info: LandscapeInfo, fileName: String): InputStream? {
            val id = checkNotNull(info.id)
            if (LandscapeInfo.isContentUrl(id)) {
                val zip = ZipInputStream(Platform.getContext().contentResolver.openInputStream(Uri.parse(id)))
                while (true) {
                    val entry = zip.nextEntry
                    if (entry == null) {
                        zip.close()
                        return null
                    }
                    if (entry.name == fileName) return zip
                }
            }
            val path = info.localPath ?: return null
            if (LandscapeInfo.isAssetsUrl(id)) {
                return try {
                    Platform.getContext().assets.open("$path/$fileName")
                } catch (e: java.io.IOException) {
                    null
                }
            }
            val file = File(path)
            if (file.isFile) {
                val zip = ZipFile(file)
                val entry = zip.getEntry(fileName)
                if (entry == null) {
                    zip.close()
                    return null
                }
                return object : java.io.FilterInputStream(zip.getInputStream(entry)) {
                    override fun close() {
                        super.close()
                        zip.close()
                    }
                }
            }
            return File(file, fileName).takeIf { it.isFile }?.inputStream()
        }
    }
}
