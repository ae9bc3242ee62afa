package align

import rs.lib.mp.pixi.DisplayObject
import kotlin.math.floor

/**
 * Puts a view on whole pixels, so its text and edges stay sharp.
 */
object ViewAligner {
    fun align(o: DisplayObject) {
        o.setX(floor(o.x))
        o.setY(floor(o.y))
    }
}
