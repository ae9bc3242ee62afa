/*
 * Loads the textures for a photo landscape view as a composite of child tasks. For http urls,
 * doStart first queues a download of the needed files, built on the main thread. It then queues
 * the photo texture load and, for each manifest entry present, a depth, parallax or water-mask
 * grayscale load, all in the "successive" group. On cancel or error, doFinish disposes everything.
 * Otherwise it keeps the results, derives scale and the water mask rectangle, and posts an upload
 * of the textures to the renderer's executor. getMaskAABB finds the normalized bounding box of the
 * non-zero mask pixels.
 */
package yo.lib.gl.stage.landscape.photo

import android.annotation.TargetApi
import android.graphics.Bitmap
import android.os.Build
import platform.Logger
import platform.Platform
import rs.lib.android.bitmap.BitmapData
import rs.lib.android.bitmap.BufferBitmapData
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.TextureLoadTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskBuilder
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.ThreadSwitchTask
import app.texture.AndroidBitmapTexture

/**
 * The view must have a landscape both at construction and at start. The textures are created in
 * doStart and are disposed and set back to null if the task is cancelled or fails.
 */
class PhotoLoadTask(private val landscapeView: PhotoLandscapeView) : CompositeTask() {
    /**
     * Kept so that doFinish can take maskBitmap8 from it, or cancel it while it is still running.
     */
    private var photoTextureLoadTask: PhotoTextureLoadTask? = null
    /**
     * Checked in doFinish: if this load failed, only the parallax texture is discarded and the
     * other results are kept.
     */
    private var parallaxTextureLoadTask: TextureLoadTask? = null
    var texture: AndroidBitmapTexture? = null
        private set
    var depthTexture: AndroidBitmapTexture? = null
        private set
    var parallaxTexture: AndroidBitmapTexture? = null
        private set
    var waterMaskTexture: AndroidBitmapTexture? = null
        private set
    /**
     * Set in doFinish to 1 divided by the photo texture's sampleSize, so a sample size of 2 gives
     * 0.5; it stays 1 until then.
     */
    @JvmField
    var scale: Float = 1f
    /**
     * Taken over from the photo texture load task in doFinish, only when the task succeeds.
     */
    var maskBitmap8: Bitmap? = null
        private set

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    override fun doFinish(e: TaskEvent) {
        // Read before super.doFinish; it throws if doStart never created the photo load task.
        val photoTextureLoadTask = photoTextureLoadTask ?: throw IllegalStateException("Required value was null.")
        super.doFinish(e)
        // Cancel or error takes this branch, and every texture created in doStart is disposed and
        // cleared, so no partial result stays exposed.
        if (isCancelled || error != null) {
            val texture = texture
            if (texture != null) {
                texture.dispose()
                this.texture = null
            }

            val depthTexture = depthTexture
            if (depthTexture != null) {
                depthTexture.dispose()
                this.depthTexture = null
            }

            val parallaxTexture = parallaxTexture
            if (parallaxTexture != null) {
                parallaxTexture.dispose()
                this.parallaxTexture = null
            }

            waterMaskTexture?.dispose()
            waterMaskTexture = null

            // A photo load that is still running is cancelled. Otherwise its mask bitmap is
            // recycled here and the reference is dropped.
            if (photoTextureLoadTask.isRunning) {
                photoTextureLoadTask.cancel()
            } else {
                photoTextureLoadTask.maskBitmap8?.recycle()
                this.photoTextureLoadTask = null
            }

            return
        }

        if (parallaxTextureLoadTask?.error != null) {
            parallaxTexture?.dispose()
            parallaxTexture = null
        }

        // On success the photo texture must exist, since doStart always creates it.
        val texture = texture ?: throw IllegalStateException("Required value was null.")
        scale = 1f / texture.sampleSize

        maskBitmap8 = photoTextureLoadTask.maskBitmap8

        val waterMaskBitmap = waterMaskTexture?.bitmap
        if (waterMaskBitmap != null) {
            val info = landscapeView.info.water ?: throw IllegalStateException("Required value was null.")
            // A mask rect already present in the water info is kept; one is computed from the mask
            // pixels only when it is absent.
            if (info.getMaskRect() == null) {
                info.setMaskRect(getMaskAABB(waterMaskBitmap))
            }
        }

        // The uploads run later on the renderer's executor. The disposed check looks at the photo
        // texture alone and then skips all four uploads.
        val uploadExecutor = texture.renderer.executor
        uploadExecutor.post {
            if (texture.isDisposed) return@post
            texture.upload()
            depthTexture?.upload()
            parallaxTexture?.upload()
            waterMaskTexture?.upload()
        }
    }

    override fun doStart() {
        if (landscapeView.landscape == null) throw IllegalStateException("myLandscapeView.landscape is null, v.isDisposed=${landscapeView.isDisposed}, v.isAttached=${landscapeView.isAttached}, v.name=${landscapeView.name}")
        val landscapeInfo = landscapeView.info.landscapeInfo
        // A local file path is required unless the id is a content uri.
        if (!landscapeInfo.isContentUri() && landscapeInfo.localPath == null) {
            throw RuntimeException(
                """
    myLandscapeInfo.localPath missing, url=${landscapeInfo.id}, myLandscapeInfo...
    $landscapeInfo, log...
    ${Logger.logText}
""".trimIndent()
            )
        }
        val url = landscapeInfo.id
        val viewInfo = landscapeView.info
        val manifest = viewInfo.manifest
        val parallaxInfo = manifest.parallaxInfo
        val depthInfo = manifest.depthInfo
        val waterConfig = manifest.water

        // Remote landscapes get their files downloaded by a child added ahead of the texture loads
        // in the same "successive" group.
        if (url!!.startsWith("http") || url.startsWith("https")) {
            // The download set is built on the main thread. Mask and photo are always fetched;
            // depth, parallax and water mask are fetched only when the manifest has them.
            val filesDownloadTask: Task2 = ThreadSwitchTask(Platform.getMainThreadController(), object : TaskBuilder {
                override fun build(): Task2 {
                    val result = CompositeTask()
                    // If this task has already finished when the builder runs, an empty composite
                    // is returned, so nothing is downloaded.
                    if (isFinished) {
                        return result
                    }
                    result.add(landscapeView.createFileDownloadTask("mask.png"))
                    result.add(landscapeView.createFileDownloadTask("photo.jpg"))
                    if (depthInfo != null) {
                        result.add(landscapeView.createFileDownloadTask("depth_map.jpg"))
                    }
                    if (parallaxInfo != null) {
                        result.add(landscapeView.createFileDownloadTask("parallax_map.jpg"), true)
                    }
                    if (waterConfig != null) {
                        result.add(landscapeView.createFileDownloadTask("water_mask.png"), true)
                    }
                    return result
                }
            })
            filesDownloadTask.name = "PhotoLoadTask.filesDownloadTask"
            add(filesDownloadTask, false, "successive")
        }
        val landscapeName = landscapeInfo.manifest.name
        // The builder is set on the texture and is also used once here to create the actual load
        // task.
        val texture = AndroidBitmapTexture(landscapeView.renderer.textureManager, 2)
        val loader = PhotoTextureLoadTask.Builder(texture, viewInfo)
        // Alpha of the first pixel row is cleaned and an 8-bit mask bitmap is requested; doFinish
        // later reads it as maskBitmap8.
        loader.cleanAlphaForFirstPixelRow = true
        texture.setLoadTaskBuilder(loader)
        val photoLoadTask: PhotoTextureLoadTask = loader.create() as PhotoTextureLoadTask
        photoLoadTask.createMaskBitmap8 = true
        photoTextureLoadTask = photoLoadTask
        texture.name = "photo, landscape.name=$landscapeName"
        add(photoLoadTask, false, "successive")
        this.texture = texture
        if (depthInfo != null) {
            // File names get the view id as a prefix when one is set, so an id of night gives
            // night_depth_map.jpg; the parallax and water mask names follow the same rule.
            var depthFileName = "depth_map.jpg"
            if (viewInfo.id != null) {
                depthFileName = viewInfo.id + "_" + depthFileName
            }
            val depthTexture = AndroidBitmapTexture(landscapeView.renderer.textureManager, 2)
            val depthBuilder = LandscapeGrayscaleTextureLoadTask.Builder(
                depthTexture, landscapeInfo, depthFileName
            )
            add(depthBuilder.create(), false, "successive")
            depthTexture.setLoadTaskBuilder(depthBuilder)
            depthTexture.name = "depth, landscape.name=$landscapeName"
            this.depthTexture = depthTexture
        }
        if (parallaxInfo != null) {
            var parallaxFileName = "parallax_map.jpg"
            if (viewInfo.id != null) {
                parallaxFileName = viewInfo.id + "_" + parallaxFileName
            }
            val parallaxTexture = AndroidBitmapTexture(landscapeView.renderer.textureManager, 2)
            val parallaxBuilder = LandscapeGrayscaleTextureLoadTask.Builder(
                parallaxTexture, landscapeInfo, parallaxFileName
            )
            val parallaxLoadTask = parallaxBuilder.create()
            parallaxTextureLoadTask = parallaxLoadTask
            add(parallaxLoadTask, true, "successive")
            parallaxTexture.setLoadTaskBuilder(parallaxBuilder)
            parallaxTexture.name = "parallax, landscape.name=$landscapeName"
            this.parallaxTexture = parallaxTexture
        }
        if (waterConfig != null) {
            var waterMaskFileName = "water_mask.png"
            if (viewInfo.id != null) {
                waterMaskFileName = viewInfo.id + "_" + waterMaskFileName
            }
            val waterMaskTexture = AndroidBitmapTexture(landscapeView.renderer.textureManager, 2)
            val waterMaskBuilder = LandscapeGrayscaleTextureLoadTask.Builder(
                waterMaskTexture, landscapeInfo, waterMaskFileName
            )
            // Unlike the other loads, this one starts at sample size 1, so the mask is first tried
            // at full size before getMaskAABB scans its pixels.
            waterMaskBuilder.startSampleSize = 1
            val waterMaskLoadTask = waterMaskBuilder.create()
            add(waterMaskLoadTask, true, "successive")
            waterMaskTexture.setLoadTaskBuilder(waterMaskBuilder)
            waterMaskTexture.name = "water mask, landscape.name=$landscapeName"
            this.waterMaskTexture = waterMaskTexture
        }
    }

    /**
     * Also checked at construction; doStart repeats the check with more detail about the view's
     * state.
     */
    init {
        if (landscapeView.landscape == null) throw IllegalStateException("view.landscape is null unexpectedly")
        name = "PhotoLoadTask(), landscape.id=" + landscapeView.info.landscapeInfo.id
    }

    /**
     * Bounding box of the mask's non-zero pixels, in coordinates normalized to 0..1.
     */
    fun getMaskAABB(mask: BitmapData): Rectangle {
        // The defaults cover the whole mask, so an all-zero mask gives the full 0..1 rectangle.
        var top = 0f
        var bottom = 1f
        var left = 0f
        var right = 1f
        // Only BufferBitmapData is handled; any other BitmapData fails the cast.
        val buffer = (mask as BufferBitmapData).buffer ?: throw IllegalStateException("Required value was null.")
        // bpp is the byte count divided by the pixel count, so 20000 bytes for a 100x50 mask gives
        // 4.
        val bytes = buffer.array() as ByteArray
        // Colour masks (4 bytes a pixel) are read by their green byte: a colour byte whether the
        // pixels are stored RGBA or ARGB; grayscale ones by their only byte.
        val bpp = bytes.size / (mask.width * mask.height)
        val channel = if (bpp > 1) 1 else 0

        // Top is the first row, scanning downward, that holds any non-zero pixel. Dividing by
        // height-1 maps row 0 to 0 and the last row to 1, so row 25 of 51 rows gives 0.5.
        run {
            var y = 0
            var found = false
            while (y < mask.height && !found) {
                var x = 0
                while (x < mask.width) {
                    if (bytes[(y * mask.width + x) * bpp + channel].toInt() != 0) {
                        top = y.toFloat() / (mask.height - 1)
                        found = true
                        break
                    }
                    ++x
                }
                ++y
            }
        }

        // Bottom uses the same scan, going upward from the last row.
        run {
            var y = mask.height - 1
            var found = false
            while (y >= 0 && !found) {
                var x = 0
                while (x < mask.width) {
                    if (bytes[(y * mask.width + x) * bpp + channel].toInt() != 0) {
                        bottom = y.toFloat() / (mask.height - 1)
                        found = true
                        break
                    }
                    ++x
                }
                --y
            }
        }

        // Left and right scan columns instead of rows, from each side in turn, and are normalized
        // by width-1.
        run {
            var x = 0
            var found = false
            while (x < mask.width && !found) {
                var y = 0
                while (y < mask.height) {
                    if (bytes[(y * mask.width + x) * bpp + channel].toInt() != 0) {
                        left = x.toFloat() / (mask.width - 1)
                        found = true
                        break
                    }
                    ++y
                }
                ++x
            }
        }

        run {
            var x = mask.width - 1
            var found = false
            while (x >= 0 && !found) {
                var y = 0
                while (y < mask.height) {
                    if (bytes[(y * mask.width + x) * bpp + channel].toInt() != 0) {
                        right = x.toFloat() / (mask.width - 1)
                        found = true
                        break
                    }
                    ++y
                }
                --x
            }
        }

        // Width and height are differences of the normalized edges, so left 0.25 and right 0.75
        // give a width of 0.5.
        return Rectangle(left, top, right - left, bottom - top)
    }
}
