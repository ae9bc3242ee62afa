/*
 * Each load reads the photo on one background thread, scales it to the size last set, and posts
 * the result to the main thread. dispose stops delivery.
 */
package thumbnail

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.os.Handler
import android.os.Looper
import items.LandscapeItem
import platform.Logger
import rs.lib.mp.event.EventSignal
import rs.lib.mp.pixi.Point
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.server.ServerSettings
import java.io.File
import java.net.URL
import java.util.concurrent.Executors

/**
 * Loads a square thumbnail of a landscape's photo in the background: a server landscape's from the
 * landscape server, a local one's from its folder. [onLoaded] hears the picture on the main thread
 * (nothing when there is none).
 */
class ThumbnailLoader(private val context: Context) {
    val onLoaded = EventSignal<Bitmap>()
    private var size = Point(256f, 256f)
    private var disposed = false
    private val executor = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    fun setSize(size: Point) {
        this.size = size
    }

    fun load(item: LandscapeItem) {
        // The id, path and size are captured here, so a later setSize does not affect a load
        // already queued.
        val id = item.landscapeId
        val localPath = item.info?.localPath
        val w = size.x.toInt()
        val h = size.y.toInt()
        executor.execute {
            val bitmap = try {
                when {
                    // A remote id fetches photo.jpg through its parsed short id and the resolved
                    // server URL. use closes the stream.
                    LandscapeInfo.isRemote(id) -> URL(ServerSettings.resolve(LandscapeServer.resolvePhotoFileUrl(LandscapeServer.parseShortId(id), "photo.jpg")))
                        .openStream().use { BitmapFactory.decodeStream(it) }
                    // A missing or undecodable file gives null, and then no event is dispatched.
                    localPath != null -> File(localPath, "photo.jpg").takeIf { it.isFile }?.let { BitmapFactory.decodeFile(it.path) }
                    else -> null
                }
            } catch (e: Exception) {
                // Any failure is logged and treated as having no picture.
                Logger.warn("ThumbnailLoader", "thumbnail of $id not loaded: $e")
                null
            }
            val thumbnail = bitmap?.let { ThumbnailUtils.extractThumbnail(it, w, h) }
            // The disposed check runs on the main thread, so a result that arrives after dispose
            // is dropped.
            main.post { if (!disposed && thumbnail != null) onLoaded.dispatch(thumbnail) }
        }
    }

    fun dispose() {
        disposed = true
        onLoaded.removeAll()
        // shutdownNow interrupts the running load and discards the queued ones.
        executor.shutdownNow()
    }
}
