package rs.lib.mp.gl.display

import app.skin.NineSliceSkin
import app.skin.StretchSkin
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Rectangle

/**
 * A nine-slice skin drawn at the size set. The clip calls leave out a side's edge (for a shape
 * cut off at that side). [getSlices] gives the nine parts' rectangles for the current size.
 */
open class NineSliceImage(val skin: NineSliceSkin) : DisplayObject() {
    var isClipLeft = false
        private set
    var isClipRight = false
        private set
    var isClipTop = false
        private set
    var isClipBottom = false
        private set

    fun clipLeft() { isClipLeft = true }
    fun clipRight() { isClipRight = true }
    fun clipTop() { isClipTop = true }
    fun clipBottom() { isClipBottom = true }

    /** The rectangles of the nine parts, row by row; a clipped side's parts are empty. */
    fun getSlices(): List<Rectangle> {
        val g = skin.grid
        val t = skin.texture
        val l = if (isClipLeft) 0f else g.x
        val r = if (isClipRight) 0f else t.width - g.x - g.width
        val tp = if (isClipTop) 0f else g.y
        val b = if (isClipBottom) 0f else t.height - g.y - g.height
        val mw = maxOf(0f, width - l - r)
        val mh = maxOf(0f, height - tp - b)
        val xs = floatArrayOf(0f, l, l + mw)
        val ws = floatArrayOf(l, mw, r)
        val ys = floatArrayOf(0f, tp, tp + mh)
        val hs = floatArrayOf(tp, mh, b)
        return (0..8).map { Rectangle(xs[it % 3], ys[it / 3], ws[it % 3], hs[it / 3]) }
    }
}

/** A nine-slice image under the name part of the callers use. */
open class Image(skin: NineSliceSkin) : NineSliceImage(skin)

/** A [StretchSkin] drawn at the size set. */
open class StretchImage(val skin: StretchSkin) : DisplayObject() {
    init {
        setSize(skin.texture.width.toFloat(), skin.texture.height.toFloat())
    }
}
