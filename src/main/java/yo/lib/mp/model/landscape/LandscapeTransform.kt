package yo.lib.mp.model.landscape

/** How a landscape view is zoomed and panned: [scale] over the cover fit, [x]/[y] offsets in pixels. */
class LandscapeTransform @JvmOverloads constructor(from: LandscapeTransform? = null) {
    @JvmField var scale: Float = from?.scale ?: 1f
    @JvmField var x: Float = from?.x ?: 0f
    @JvmField var y: Float = from?.y ?: 0f

    override fun equals(other: Any?) = other is LandscapeTransform && other.scale == scale && other.x == x && other.y == y
    override fun hashCode() = java.util.Objects.hash(scale, x, y)
}
