package bitmaps

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import platform.Platform
import rs.lib.android.bitmap.RsBitmap
import rs.lib.android.bitmap.TextureUtil
import rs.lib.mp.RsError
import rs.lib.mp.task.Task2
import java.io.File
import java.io.InputStream
import java.util.zip.ZipFile

/**
 * The pictures loaded for textures, by key (a path, or a zip entry), counted: a picture loaded twice
 * must be released twice before its pixels go.
 */
object Bitmaps {
    private val live = HashMap<String, Pair<RsBitmap, Int>>()
    private val extra = HashMap<String, MutableList<RsBitmap>>()

    @JvmStatic
    fun put(key: String, bitmap: RsBitmap) = synchronized(live) {
        val old = live[key]
        if (old != null && old.first !== bitmap) extra.getOrPut(key) { mutableListOf() }.add(bitmap)
        live[key] = if (old != null) old.first to old.second + 1 else bitmap to 1
    }

    @JvmStatic
    fun count(key: String): Int = synchronized(live) { live[key]?.second ?: 0 }

    @JvmStatic
    fun release(key: String) {
        val b = synchronized(live) {
            val e = live[key] ?: return
            if (e.second > 1) {
                live[key] = e.first to e.second - 1
                return
            }
            live.remove(key)
            extra.remove(key).orEmpty() + e.first
        }
        b.forEach { it.release(it.name) }
    }

    @JvmStatic
    fun releaseEntry(entry: String) = release(entry)
}

/**
 * Reads a picture (a file path, an asset path, or an entry of a zip file) into an RGBA [bitmap] on
 * a thread of its own, then finishes on the task's thread. The picture is kept in [Bitmaps] under
 * its path (or entry) until [releaseBitmap].
 */
class BitmapLoadTask private constructor(private val path: String?, private val archive: String?, private val entry: String?, rendererName: String) : Task2() {
    constructor(path: String, rendererName: String) : this(path, null, null, rendererName)
    constructor(archive: String, entry: String, rendererName: String) : this(null, archive, entry, rendererName)

    var bitmap: RsBitmap? = null
        private set
    private val key = path ?: entry!!

    init {
        name = "BitmapLoadTask, $key, renderer=$rendererName"
    }

    override fun doStart() {
        Thread {
            val result = try {
                decode()
            } catch (e: Exception) {
                null
            } catch (e: OutOfMemoryError) {
                null
            }
            threadController.post {
                if (isFinished || isCancelled) {
                    result?.release(key)
                    return@post
                }
                if (result == null) {
                    errorFinish(RsError("error", "Can't load picture", key))
                    return@post
                }
                bitmap = result
                Bitmaps.put(key, result)
                done()
            }
        }.start()
    }

    private fun decode(): RsBitmap? {
        val b = open().use { BitmapFactory.decodeStream(it) } ?: return null
        val format = if (b.config == Bitmap.Config.ALPHA_8) TextureUtil.alpha8Format() else TextureUtil.defaultFormat()
        return TextureUtil.createRsBitmap(b, format, key).also { b.recycle() }
    }

    private fun open(): InputStream {
        if (archive != null) {
            val zip = ZipFile(archive)
            val stream = try {
                val e = zip.getEntry(entry) ?: throw java.io.FileNotFoundException("$archive!$entry")
                zip.getInputStream(e)
            } catch (t: Throwable) {
                zip.close()
                throw t
            }
            return object : java.io.FilterInputStream(stream) {
                override fun close() {
                    super.close()
                    zip.close()
                }
            }
        }
        val f = File(path!!)
        return if (f.isAbsolute) f.inputStream() else Platform.getContext().assets.open(path)
    }

    /** Gives the picture back to [Bitmaps]. */
    fun releaseBitmap() {
        if (bitmap == null) return
        bitmap = null
        Bitmaps.release(key)
    }
}
