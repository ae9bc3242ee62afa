package text

import rs.lib.mp.pixi.Texture

/** A font of one style: glyphs are rendered on first use and kept by char code. */
abstract class Font(val fontManager: FontManager, val style: FontStyle) {
    var ascent = 0
    var descent = 0
    val charItems = HashMap<Int, CharItem>()

    /** The glyph of [charCode], rendered on first use. */
    fun getCharItem(charCode: Int): CharItem = charItems.getOrPut(charCode) { renderChar(charCode) }

    /** The width of [text] in pixels: the sum of the glyph advances. */
    fun measure(text: String): Float {
        var w = 0f
        var i = 0
        while (i < text.length) {
            val c = text.codePointAt(i)
            w += getCharItem(c).advance
            i += Character.charCount(c)
        }
        return w
    }

    val lineHeight: Int
        get() = descent - ascent

    abstract fun renderChar(charCode: Int): CharItem

    abstract fun createTextureRegion(charItem: CharItem): Texture

    open fun clearItems() {
    }

    open fun dispose() {
        charItems.clear()
    }
}
