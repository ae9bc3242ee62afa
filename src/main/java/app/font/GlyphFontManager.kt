/*
 * Creates a GlyphFont for each requested style, bound to this manager. It holds the renderer whose
 * GL thread and texture manager those fonts use for uploads, plus an optional UI atlas.
 */
package app.font

import rs.lib.mp.pixi.Renderer
import text.Font
import text.FontManager
import text.FontStyle

class GlyphFontManager(renderer: Renderer) : FontManager() {

    private val renderer = renderer

    override fun createFont(manager: FontManager, style: FontStyle): Font {
        return GlyphFont(this, style)
    }

    val renderer1: Renderer
        get() {
            return this.renderer
        }

    /** The UI atlas, once loaded (icons drawn beside text). */
    var uiAtlas: rs.lib.mp.pixi.Atlas? = null
        private set

    fun setAtlas(atlas: rs.lib.mp.pixi.Atlas) {
        uiAtlas = atlas
    }
}
