/*
 * Rasterizes text with an Android TextPaint into per-glyph bitmaps and packs them into the font
 * manager's shared base texture. The base Font asks renderChar for a glyph bitmap with its advance
 * and offsets. createTextureRegion then reserves space, queues the pixel upload onto the
 * renderer's GL thread and returns a sub-texture. One Canvas and one TextPaint are reused for
 * every glyph. They are also lent to the optional StringGlyphCache, which draws whole strings with
 * them when right-to-left support is enabled. A static counter tracks glyph bitmaps across all
 * fonts.
 */
package app.font

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.opengl.GLUtils
import android.text.TextPaint
import common.BuildConfig
import m6.ErrorReporter
import locale.RtlConfig
import device.DeviceFlags
import gl.GlHelper
import rs.lib.mp.pixi.DisplayScale
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Size
import rs.lib.mp.pixi.Texture
import text.CharItem
import text.Font
import text.FontManager
import text.FontStyle

class GlyphFont(fontManager: FontManager, style: FontStyle) : Font(fontManager, style) {
    /**
     * Set after the first GL error report, so each font reports at most one upload error in debug
     * builds.
     */
    private var errorLogged = false

    private val backgroundPaint = Paint()
    private val textPaint = TextPaint()
    private val canvas = Canvas()
    private val textBounds = Rect()
    /**
     * Holds one code point as UTF-16, and two slots fit a surrogate pair; widthBuffer matches that
     * size for getTextWidths.
     */
    private val charBuffer = CharArray(2)
    private val widthBuffer = FloatArray(2)
    private var stringCache : StringGlyphCache? = null


    init {
        val typeface = Typeface.create(style.family, Typeface.NORMAL)
        backgroundPaint.color = Color.TRANSPARENT
        backgroundPaint.style = Paint.Style.FILL
        textPaint.typeface = typeface
        textPaint.isAntiAlias = true
        textPaint.color = Color.WHITE
        textPaint.textSize = style.textSize

        // Android font metrics give a negative ascent, above the baseline, and renderChar and
        // StringGlyphCache both use it to compute vertical offsets.
        val metrics = textPaint.fontMetricsInt
        ascent = metrics.ascent
        descent = metrics.descent
        // Without RTL support the cache stays null, so stringCache1 returns null.
        if (RtlConfig.isEnabled) {
            stringCache = StringGlyphCache(this)
        }
    }

    /**
     * Uploads the bitmap pixels into the base texture at (x, y) on the renderer's GL thread.
     * The base texture must be registered with the renderer's texture manager.
     */
    private fun uploadTexture(baseTexture: Texture, x: Int, y: Int, bitmap: Bitmap) {
        val fontManager = fontManager as GlyphFontManager
        val renderer = fontManager.renderer1
        // The check runs on the calling thread, so a missing registration throws at once and
        // nothing is queued.
        if (renderer.textureManager.textures.contains(baseTexture)) {
            renderer.queueEvent {
                if (BuildConfig.DEBUG) {
                    GlHelper.log("before texSubImage2D()")
                }
                // The texture can be disposed or the bitmap recycled between queueing and running,
                // and in that case the upload is skipped.
                if (baseTexture.isDisposed || bitmap.isRecycled) {
                    return@queueEvent
                }
                baseTexture.bind(0)
                var gl = GlHelper.instance
                GLUtils.texSubImage2D(gl.texture2dTarget(), 0, x, y, bitmap, gl.format(), gl.pixelType())
                if (BuildConfig.DEBUG) {
                    val line = "glTexSubImage2D, x=" + x + ", y=" + y + ", bitmap.width=" + bitmap.width + ", bitmap.height=" + bitmap.height + ", baseTexture.width=" + baseTexture.width + ", baseTexture.height=" + baseTexture.height
                    GlHelper.log(line)
                    var glError = gl.glError()
                    if (glError != gl.noError() && !errorLogged) {
                        ErrorReporter.instance.reportException(IllegalStateException("glTexSubImage2D, GLES20 error=$glError"))
                        errorLogged = true
                    }
                }
            }
        } else {
            throw IllegalStateException("TextureManager.texSubImage2D(), texture is missing in textures, name=" + baseTexture.name)
        }
    }

    override fun dispose() {
        // Frees every glyph bitmap and drops its texture region before the base disposal, and
        // glyphCount falls by one per item.
        for ((_, glyphBitmap) in charItems) {
            glyphBitmap.recycle()
            glyphCount--
            glyphBitmap.textureRegion = null
        }
        super.dispose()
    }

    /**
     * Rasterizes a single glyph into its own bitmap and records its advance and offsets;
     * the bitmap is packed into a texture later.
     */
    override fun renderChar(charCode: Int): CharItem {
        // toChars writes one char or a surrogate pair and returns that count, so supplementary
        // code points are measured and drawn as a single glyph.
        val charCount = Character.toChars(charCode, charBuffer, 0)
        textPaint.getTextWidths(charBuffer, 0, charCount, widthBuffer)
        textPaint.getTextBounds(charBuffer, 0, charCount, textBounds)
        val left = textBounds.left
        val top = textBounds.top
        val letterW = textBounds.width()
        val letterH = textBounds.height()
        var advance = widthBuffer[0].toInt()
        // A zero advance is raised to 1 so that a blank glyph's square bitmap still has a size
        // createBitmap accepts.
        if (advance == 0) {
            advance = 1
        }
        // Blank glyphs get an empty square bitmap sized by the advance
        val isBlank = Character.isWhitespace(charCode) || letterW == 0 || letterH == 0

        // Padding on each side of a visible glyph is the scaled device padding plus 2, truncated;
        // a scaled value of 3.0 gives 5 pixels.
        val paste = (DisplayScale.scale(DeviceFlags.glyphPadding) + 2).toInt()
        val bitmapW: Int
        val bitmapH: Int
        if (isBlank) {
            bitmapW = advance
            bitmapH = advance
        } else {
            bitmapW = letterW + paste * 2
            bitmapH = letterH + paste * 2
            if (letterW <= 0 || letterH <= 0) {
                throw RuntimeException("letterW=$letterW, letterH=$letterH, text=${String(charBuffer)} bitmap width and height must be > 0")
            }
        }

        val bmp = Bitmap.createBitmap(bitmapW, bitmapH, Bitmap.Config.ARGB_8888)
        val item = GlyphBitmap(bmp)
        item.advance = advance

        if (!isBlank) {
            val xPaste = paste
            item.offsetX = left + xPaste
            // Example: with paste 5, bounds left 1, top -10 and ascent -14, offsetX is 6 and
            // offsetY is 1, and an 8x12 letter gets an 18x22 bitmap.
            item.offsetY = -top + ascent + xPaste
        }

        // Counted once per bitmap created; dispose decrements once per recycled item.
        glyphCount++
        canvas.setBitmap(item.bitmap)
        canvas.drawRect(0f, 0f, bitmapW.toFloat(), bitmapH.toFloat(), backgroundPaint)
        if (!isBlank) {
            // Drawing at (paste - left, paste - top) puts the bounds' top-left corner at (paste,
            // paste); with left 1, top -10 and paste 5 the text origin is (4, 15).
            canvas.drawText(charBuffer, 0, charCount, (paste - left).toFloat(), paste - top.toFloat(), textPaint)
        }
        return item
    }

    /**
     * Reserves a region in the font manager's base texture, uploads the glyph bitmap there
     * and returns a texture covering that region.
     */
    override fun createTextureRegion(charItem: CharItem): Texture {
        // Only GlyphBitmap items are accepted, and any other CharItem throws ClassCastException
        // here.
        charItem as GlyphBitmap
        val bitmap = charItem.bitmap
        val region = fontManager.allocateRegion(Size(bitmap.width, bitmap.height))
        val baseTexture = fontManager.baseTexture
        // The upload runs later on the GL thread, and if the bitmap has been recycled by then, no
        // pixels are written.
        uploadTexture(baseTexture, region.x.toInt(), region.y.toInt(), bitmap)
        baseTexture.invalidate()
        // The rectangle spans the whole bitmap, padding included.
        val tr = Rectangle(region.x, region.y, bitmap.width.toFloat(), bitmap.height.toFloat())
        return Texture(fontManager.baseTexture, tr)
    }

    /**
     * Unlike dispose, only the texture regions are dropped, and the bitmaps stay alive so
     * createTextureRegion can upload them again.
     */
    override fun clearItems() {
        for ((_, glyphItem) in charItems) {
            glyphItem.textureRegion = null
        }
    }

    companion object {
        /**
         * Shared by every GlyphFont instance; it counts glyph bitmaps created and not yet
         * disposed.
         */
        private var glyphCount = 0
    }

    /**
     * Returns the transparent fill paint, not the text paint, and StringGlyphCache uses it for its
     * background fill.
     */
    val paint: Paint
        get() {
            return backgroundPaint
        }

    val canvas1: Canvas
        get() {
            return canvas
        }

    val stringCache1: StringGlyphCache?
        get() {
            return stringCache
        }

    val textPaint1: TextPaint
        get() {
            return textPaint
        }
}
