package text

import rs.lib.mp.pixi.Texture

/** One rendered glyph: its advance and offsets in pixels, and its place in the font texture once uploaded. */
open class CharItem {
    var advance = 0
    var offsetX = 0
    var offsetY = 0
    var textureRegion: Texture? = null

    open fun recycle() {
    }
}
