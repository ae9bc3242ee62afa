/*
 * Renders whole strings into single bitmaps and caches them by exact string. Drawing uses the
 * owning GlyphFont's shared canvas and paints.
 */
package app.font

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.text.TextPaint
import text.CharItem
import java.util.HashMap

class StringGlyphCache(font: GlyphFont) {
    private val font: GlyphFont
    /**
     * Entries are only ever added here, so every distinct string keeps its bitmap for the life of
     * the cache.
     */
    private val cache: HashMap<String, CharItem> = HashMap<String, CharItem>()
    private val canvas: Canvas
    private val bounds = Rect();
    private val textPaint: TextPaint
    private val paint: Paint

    init {
        this.font = font
        canvas = font.canvas1
        textPaint = font.textPaint1
        paint = font.paint
    }

    /**
     * The bitmap matches the text bounds exactly, with no padding, and the advance is the bounds
     * width. Drawing at (-left, -top) puts the bounds' top-left at pixel (0, 0); bounds left 2,
     * top -12 and size 40x15 give a 40x15 bitmap drawn from (-2, 12). Strings with empty bounds,
     * such as the empty string, throw.
     */
    private fun renderString(myText: String): CharItem {
        val n = myText.length
        textPaint.getTextBounds(myText, 0, n, bounds)
        val advance = bounds.width()
        val left = bounds.left
        val top = bounds.top
        val bitmapW = bounds.width()
        val bitmapH = bounds.height()
        if (bitmapW <= 0 || bitmapH <= 0) {
            throw RuntimeException("bitmapW=$bitmapW, bitmapH=$bitmapH, myText=${myText} bitmap width and hight must be > 0")
        }
        var bmp = Bitmap.createBitmap(bitmapW, bitmapH, Bitmap.Config.ARGB_8888)
        var item = GlyphBitmap(bmp)
        item.advance = advance
        item.offsetX = left
        item.offsetY = -top + font.ascent
        canvas.setBitmap(item.bitmap)
        canvas.drawRect(0f, 0f, bitmapW.toFloat(), bitmapH.toFloat(), paint)
        canvas.drawText(myText, 0, n, -left.toFloat(), -top.toFloat(), textPaint)
        return item
    }

    /**
     * A cached item whose texture region was cleared gets a new region from the font, so its
     * bitmap is uploaded again rather than redrawn.
     */
    fun getOrRender(s: String): CharItem {
        var renderedItem = cache.get(s)
        if (renderedItem == null) {
            renderedItem = renderString(s)
            cache.put(s, renderedItem)
        }
        if (renderedItem.textureRegion == null) {
            renderedItem.textureRegion = font.createTextureRegion(renderedItem)
        }
        return renderedItem
    }
}
