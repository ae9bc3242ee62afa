package gesture

import rs.lib.mp.pixi.Point

/**
 * For the first point of a drag, dx and dy stay zero.
 */
class DragPoint(val time: Long, val point: Point) {
    /** Time since the previous point, in ms. */
    var dx = 0f

    /** Offset along the drag axis since the previous point. */
    var dy = 0f
}
