/*
 * Loads one grayscale image of a landscape on a background thread and hands it to an
 * AndroidBitmapTexture. doStart or doRetry calls load, which starts a thread running loadBitmaps.
 * loadBitmaps works out where the landscape lives, picks a starting sample size from the image
 * bounds, and decodes through readBitmap, doubling the sample size after each out-of-memory
 * failure. The outcome is posted back to threadController, where the task finishes or fails. On
 * finish, doFinish gives rsBitmap to the texture. The worker thread and the task thread share the
 * bitmap, rsBitmap and sampleSize fields.
 */
package yo.lib.gl.stage.landscape.photo

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import streams.IoUtils

import geometry.SizeUtil

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

import kotlin.math.floor

import m6.Action
import common.BuildConfig
import platform.Platform as CoverViewModel
import m6.ErrorReporter

import rs.lib.android.bitmap.RsBitmap
import rs.lib.android.bitmap.TextureUtil
import rs.lib.mp.RsError
import rs.lib.mp.pixi.TextureLoadTask
import rs.lib.mp.task.TaskEvent

import platform.Platform as AppHost
import device.DeviceFlags

import exif.ExifUtil

import imaging.BitmapUtil

import util.StringUtil

import yo.lib.mp.model.landscape.LandscapeInfo

import app.texture.AndroidBitmapTexture
import locale.RtlConfig

class LandscapeGrayscaleTextureLoadTask(
    val bitmapTexture: AndroidBitmapTexture,
    private val landscapeInfo: LandscapeInfo,
    private val fileName: String
) : TextureLoadTask() {
    /**
     * Opened only when the landscape's local path is a regular file; closed by closeZipFile on
     * both the success path and the error path.
     */
    private var zipFile: ZipFile? = null
    private var bitmap: Bitmap? = null
    /**
     * Set when the local path is not a regular file, so openInputStream and removeBrokenFile
     * resolve fileName inside it.
     */
    private var landscapeDir: File? = null
    private var rsBitmap: RsBitmap? = null
    /**
     * Holds the decode sample size currently being tried; doFinish copies its final value onto the
     * texture.
     */
    private var sampleSize = 0
    /**
     * Sets the lowest sample size loadBitmaps may use. The Builder copies it in before the task
     * starts.
     */
    var startSampleSize = 0
    private var isContentUrl = false
    private var isAssetsUrl = false

    init {
        texture = bitmapTexture
        // The name also serves as the key passed to createRsBitmap and release, so it must stay
        // the same for the whole life of the task.
        name = "DepthTextureLoadTask, url=" + landscapeInfo.getId() + "/" + fileName
        bitmapTexture.setDebugName(name)
        // Allowing retry means doRetry runs load again, which repeats the whole background decode.
        userCanRetryAfterError = true
    }

    private fun load() {
        val path = landscapeInfo.getLocalPath() + "/" + fileName
        val file = File(path)
        if (file.isFile && !file.exists()) {
            errorFinish(RsError("error", "file missing"))
            return
        }
        // Decoding is kept off the task's thread; results come back only through
        // threadController.post.
        Thread{ loadBitmaps() }.start()
    }

    private fun loadBitmaps() {
        val manifestId = checkNotNull(landscapeInfo.getId())
        try {
            // The id decides the source: a content URL reads a zip through the content resolver,
            // an assets URL reads app assets, and anything else uses the local path as a zip file
            // or a directory.
            if (LandscapeInfo.isContentUrl(manifestId)) {
                isContentUrl = true
            } else if (LandscapeInfo.isAssetsUrl(manifestId)) {
                isAssetsUrl = true
            } else {
                val path = checkNotNull(landscapeInfo.getLocalPath())
                val file = File(path)
                if (file.isFile) {
                    if (!file.exists()) {
                        onBitmapsThreadError(RsError("error", "file NOT found $path"))
                        return
                    }
                    zipFile = ZipFile(file.absolutePath)
                } else {
                    landscapeDir = file
                }
            }
        } catch (e: FileNotFoundException) {
            onBitmapsThreadError(RsError("error", RtlConfig.translate("Error"), e.message))
            return
        } catch (e: IOException) {
            onBitmapsThreadError(RsError("error", RtlConfig.translate("Error"), e.message))
            return
        }
        // A sample size of 1 stays in place only if the bounds pass below throws before it is
        // recomputed.
        sampleSize = 1
        var inputStream: InputStream? = null
        try {
            inputStream = openInputStream(fileName)
            if (inputStream == null) {
                onBitmapsThreadError(RsError("error", "Can't open " + fileName))
                return
            }
            val o = BitmapFactory.Options()
            // This pass reads only the image size. The stream is closed afterwards, so readBitmap
            // has to open the image again.
            o.inJustDecodeBounds = true
            BitmapFactory.decodeStream(inputStream, null, o)
            IoUtils.closeQuietly(inputStream)
            val screenWidth = DeviceFlags.screenWidth()
            val screenHeight = DeviceFlags.screenHeight()
            val viewSize = SizeUtil.resolveViewSize(screenWidth, screenHeight)
            val ratio: Float = o.outWidth.toFloat() / viewSize
            // For example, an image 4000 pixels wide with a view size of 1000 gives a ratio of
            // 4.0, which floors to 4 and goes through toSampleSize. The result is then raised to
            // startSampleSize if it is smaller.
            sampleSize = Math.max(StringUtil.toSampleSize(floor(ratio.toDouble()).toInt()), startSampleSize)
        } catch (ioe: IOException) {
            IoUtils.closeQuietly(inputStream)
            onBitmapsThreadError(RsError("error", RtlConfig.translate("Error"), ioe.message))
            return
        }
        // Retry with a larger sample size while decoding runs out of memory.
        while (sampleSize <= 16) {
            try {
                bitmap = readBitmap()
                val androidBitmap = bitmap
                if (androidBitmap == null) {
                    val fullName = manifestId
                    val error = IllegalStateException("Can't load landscape image")
                    val report = ErrorReporter
                    report.setString("landscapeId", fullName)
                    report.captureException(error)
                    onBitmapsThreadError(RsError("error", "Can't load landscape"))
                    return
                }
                // A bitmap that comes back already recycled is reported together with the
                // cancelled and disposed flags, then treated as a load failure.
                if (androidBitmap.isRecycled) {
                    val fullName = manifestId
                    val error = IllegalStateException("Bitmap recycled")
                    val report = ErrorReporter
                    report.setString("landscapeId", fullName)
                    report.setBoolean("cancelled", isCancelled)
                    report.setBoolean("disposed", isDisposed)
                    report.captureException(error)
                    onBitmapsThreadError(RsError("error", "Can't load landscape"))
                    return
                }
                // An ALPHA_8 bitmap gets the alpha-8 texture format; every other config uses the
                // default format.
                val format = if (androidBitmap.config == Bitmap.Config.ALPHA_8) {
                    TextureUtil.alpha8Format()
                } else {
                    TextureUtil.defaultFormat()
                }
                rsBitmap = TextureUtil.createRsBitmap(androidBitmap, format, checkNotNull(name))

                // success
                break
            } catch (e: IOException) {
                // An IOException, including a failed decode from readBitmap, ends the load at once
                // without trying a larger sample size.
                onBitmapsThreadError(RsError("error", RtlConfig.translate("Error"), e.message))
                return
            } catch(e: OutOfMemoryError) {
                // continue loop
            } finally {
                // Runs on every pass, including the successful one, so the decoded Bitmap is
                // recycled and only rsBitmap is kept.
                recycleBitmaps()
            }
            sampleSize *= 2
        }
        if (sampleSize > 16) {
            onBitmapsThreadError(RsError("error", "Can't load landscape"))
            return
        }
        onBitmapsThreadSuccess()
    }

    private fun onBitmapsThreadError(e: RsError) {
        closeZipFile()
        // switch to the task's thread
        threadController.post(Action {
            // If the task was cancelled or already has an error, the partial results are released
            // instead of reporting a second failure.
            if (this.isCancelled || this.error != null) {
                val b = rsBitmap
                if (b != null) {
                    b.release(checkNotNull(name))
                    rsBitmap = null
                }
                recycleBitmaps()
                return@Action
            }
            BuildConfig.activeLoadCount--
            errorFinish(e)
        })
    }

    private fun onBitmapsThreadSuccess() {
        closeZipFile()
        // When the controller is disposed, nothing can be posted to it, so the result is released
        // right here on the worker thread.
        if (this.threadController.isDisposed()) {
            rsBitmap?.release(checkNotNull(name))
            rsBitmap = null
            BuildConfig.activeLoadCount--
            return
        }
        // switch to the task's thread
        threadController.post(Action {
            if (this.isCancelled) {
                val b = rsBitmap
                if (b != null) {
                    b.release(checkNotNull(name))
                    rsBitmap = null
                }
                recycleBitmaps()
                return@Action
            }
            BuildConfig.activeLoadCount--
            finish()
        })
    }

    /**
     * Returns null when a zip, either from the content resolver or the local zip file, has no
     * entry with this name, or when the file is missing from the landscape directory.
     */
    private fun openInputStream(fileName: String): InputStream? {
        val context: Context = AppHost.instance().getContext()
        if (isContentUrl) {
            val providerUrl = landscapeInfo.getId()
            val zipInputStream = ZipInputStream(context.contentResolver.openInputStream(Uri.parse(providerUrl)))
            // Scans the zip entries in order until the name matches. The stream is returned
            // positioned at the start of that entry's data.
            while (true) {
                val zipEntry = zipInputStream.nextEntry
                if (zipEntry == null) {
                    zipInputStream.close()
                    return null
                }
                if (zipEntry.name == fileName) break
            }
            return zipInputStream
        } else if (this.isAssetsUrl) {
            val assetPath = landscapeInfo.getLocalPath() + "/" + fileName
            return CoverViewModel.getContext().assets.open(assetPath)
        } else {
            val zipFile = this.zipFile
            if (zipFile == null) {
                val file = File(landscapeDir, fileName)
                return file.takeIf { it.exists() }?.let { FileInputStream(it) }
            }
            val zipEntry = zipFile.getEntry(fileName)
            return zipEntry?.let { zipFile.getInputStream(it) }
        }
    }

    private fun readBitmap(): Bitmap? {
        val options = BitmapFactory.Options()
        options.inSampleSize = sampleSize
        options.inMutable = true
        var inputStream: InputStream? = null
        var androidBitmap: Bitmap? = null
        return try {
            inputStream = openInputStream(fileName)
            checkNotNull(inputStream)
            // Wrapping in a BufferedInputStream provides mark support, so the stream can be reset
            // after the EXIF rotation has been read.
            if (!inputStream.markSupported()) {
                inputStream = BufferedInputStream(inputStream)
            }

            val rotationDegrees: Int = ExifUtil.readRotationDegrees(inputStream)
            inputStream = resetStream(inputStream, fileName)

            androidBitmap = BitmapFactory.decodeStream(inputStream, null, options)
            // A null decode deletes the file and throws IOException, so loadBitmaps reports an
            // error instead of retrying.
            if (androidBitmap == null) {
                removeBrokenFile()
                throw IOException("Can't load photo")
            }
            BitmapUtil.rotate(androidBitmap, rotationDegrees)
        } catch (e: OutOfMemoryError) {
            // With no bitmap decoded yet, the error is rethrown so loadBitmaps retries with a
            // larger sample size. If the decode itself succeeded and the later rotate step ran out
            // of memory, the bitmap is recycled and reported, and null is returned.
            if (androidBitmap == null) throw e
            androidBitmap.recycle()
            if (rsBitmap != null) {
                rsBitmap?.release(checkNotNull(name))
            }
            val landscapeId = landscapeInfo.getId()
            val error = e
            val report = ErrorReporter
            report.setString("landscapeId", landscapeId)
            report.captureException(error)
            null
        } finally {
            IoUtils.closeQuietly(inputStream)
        }
    }

    private fun closeZipFile() {
        try {
            zipFile?.close()
        } catch (e: IOException) {
        }
    }

    private fun recycleBitmaps() {
        val bitmap = this.bitmap
        if (bitmap != null) {
            bitmap.recycle()
            this.bitmap = null
        }
    }

    private fun removeBrokenFile() {
        // Only a loose file inside the landscape directory is deleted; files read from a zip are
        // left in place.
        if (zipFile != null) return
        val file = File(landscapeDir, fileName)
        if (file.exists()) {
            file.delete()
        }
    }

    /**
     * If reset fails, the stream is closed and the entry is opened again from the start, so the
     * result may be a new stream or null.
     */
    private fun resetStream(inputStream: InputStream, fileName: String): InputStream? {
        try {
            inputStream.reset()
        } catch (e: IOException) {
            IoUtils.closeQuietly(inputStream)
            return openInputStream(fileName)
        }
        return inputStream
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        // A cancelled or failed task leaves the texture untouched. On success rsBitmap must be
        // set, otherwise an IllegalStateException is thrown.
        if (this.isCancelled || this.error != null) return
        bitmapTexture.replaceBitmap(rsBitmap ?: throw IllegalStateException("Required value was null."))
        requireTexture().sampleSize = sampleSize
    }

    override fun doRetry(isRetrySame: Boolean) {
        load()
    }

    override fun doStart() {
        load()
    }

    class Builder(private val texture: AndroidBitmapTexture, private val landscapeInfo: LandscapeInfo, private val fileName: String) : TextureLoadTask.Builder() {
        var startSampleSize = 0

        /**
         * Each call creates a new task that starts from the builder's current startSampleSize.
         */
        override fun create(): TextureLoadTask {
            val task = LandscapeGrayscaleTextureLoadTask(texture, landscapeInfo, fileName)
            task.startSampleSize = startSampleSize
            return task
        }
    }
}
