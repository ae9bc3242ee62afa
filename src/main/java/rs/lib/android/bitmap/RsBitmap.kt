package rs.lib.android.bitmap

import android.graphics.Bitmap
import java.nio.ByteBuffer

/** Pixels of a width x height image. */
interface BitmapData {
    val width: Int
    val height: Int
}

/** Pixels held in a byte buffer, row by row. */
open class BufferBitmapData(override val width: Int, override val height: Int, var buffer: ByteBuffer?) : BitmapData

/**
 * Pixels copied out of an Android bitmap, RGBA (4 bytes) or grayscale (1 byte) per pixel. Live
 * buffers are counted by name until [release]d, to find leaks.
 */
class RsBitmap(width: Int, height: Int, val format: Format, buffer: ByteBuffer?, val name: String) : BufferBitmapData(width, height, buffer) {
    enum class Format { RGBA, GRAYSCALE }

    init {
        if (buffer != null) synchronized(live) { live[name] = (live[name] ?: 0) + 1 }
    }

    fun buffer(): ByteBuffer? = buffer

    fun release(name: String = this.name) {
        if (buffer == null) return
        buffer = null
        synchronized(live) {
            val n = (live[name] ?: 1) - 1
            if (n <= 0) live.remove(name) else live[name] = n
        }
    }

    companion object {
        private val live = HashMap<String, Int>()

        @JvmStatic
        val pixelBufferCount: Long
            get() = synchronized(live) { live.values.sum().toLong() }

        @JvmStatic
        fun dumpKeys(): String = synchronized(live) { live.entries.joinToString("\n") { "${it.key} x${it.value}" } }
    }
}

object TextureUtil {
    @JvmStatic
    fun alpha8Format() = RsBitmap.Format.GRAYSCALE

    @JvmStatic
    fun defaultFormat() = RsBitmap.Format.RGBA

    /** Copies the bitmap's pixels in [format] (ALPHA_8 bitmaps give their alpha as gray). */
    @JvmStatic
    fun createRsBitmap(bitmap: Bitmap, format: RsBitmap.Format, name: String): RsBitmap {
        val w = bitmap.width
        val h = bitmap.height
        val source = if (format == RsBitmap.Format.RGBA && bitmap.config != Bitmap.Config.ARGB_8888) bitmap.copy(Bitmap.Config.ARGB_8888, false) else bitmap
        val buffer: ByteBuffer
        if (format == RsBitmap.Format.RGBA) {
            buffer = ByteBuffer.allocate(w * h * 4)
            source.copyPixelsToBuffer(buffer)
        } else {
            buffer = ByteBuffer.allocate(w * h)
            val row = IntArray(w)
            for (y in 0 until h) {
                source.getPixels(row, 0, w, 0, y, w, 1)
                for (p in row) buffer.put(if (bitmap.config == Bitmap.Config.ALPHA_8) (p ushr 24).toByte() else (((p shr 16 and 255) + (p shr 8 and 255) + (p and 255)) / 3).toByte())
            }
        }
        buffer.rewind()
        return RsBitmap(w, h, format, buffer, name)
    }
}
