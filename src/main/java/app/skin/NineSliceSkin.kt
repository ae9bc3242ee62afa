package app.skin

import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Texture

/** A texture cut in nine by [grid], the stretchable middle: corners keep their size, edges and middle stretch. */
class NineSliceSkin(val texture: Texture, val grid: Rectangle)

/**
 * A texture stretched along one axis ("vertical" unless told "horizontal") between its [start] and
 * [end] caps, which keep their size.
 */
class StretchSkin @JvmOverloads constructor(val texture: Texture, val start: Float, val end: Float, val direction: String = "vertical") {
    val isHorizontal: Boolean
        get() = direction == "horizontal"
}
