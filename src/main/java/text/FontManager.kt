package text

import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Size
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.Texture

/**
 * Creates the fonts of a stage, one per style, and packs their glyphs into one shared texture
 * ([baseTexture]), row by row.
 */
abstract class FontManager @JvmOverloads constructor(val textureSize: Int = 1024) {
    private val fonts = HashMap<FontStyle, Font>()
    private var cursorX = 0
    private var cursorY = 0
    private var rowHeight = 0

    /** Registered with the renderer of the calling thread's stage, where the fonts are used. */
    val baseTexture: Texture by lazy {
        val tm = Stage.getInstance()?.renderer?.textureManager
        val t = if (tm == null) Texture(textureSize, textureSize) else Texture(tm, 0).also { it.resize(textureSize, textureSize) }
        t.also { it.name = "fonts" }
    }

    abstract fun createFont(manager: FontManager, style: FontStyle): Font

    fun getFont(style: FontStyle): Font = fonts.getOrPut(style) { createFont(this, style) }

    /** A free place of [size] in [baseTexture]; when the texture is full, the glyphs start over from the top. */
    fun allocateRegion(size: Size): Rectangle {
        if (cursorX + size.width > textureSize) {
            cursorX = 0
            cursorY += rowHeight
            rowHeight = 0
        }
        if (cursorY + size.height > textureSize) {
            cursorY = 0
            for (f in fonts.values) f.clearItems()
        }
        val r = Rectangle(cursorX.toFloat(), cursorY.toFloat(), size.width.toFloat(), size.height.toFloat())
        cursorX += size.width
        rowHeight = maxOf(rowHeight, size.height)
        return r
    }

    open fun dispose() {
        for (f in fonts.values) f.dispose()
        fonts.clear()
    }
}
