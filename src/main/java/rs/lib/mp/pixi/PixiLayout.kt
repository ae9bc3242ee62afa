package rs.lib.mp.pixi

/** Places and sizes display objects. */
object PixiLayout {
    fun setPosition(o: DisplayObject, x: Float, y: Float) = o.setPosition(x, y)
    fun getWidth(o: DisplayObject) = o.width
    fun getHeight(o: DisplayObject) = o.height
}

/** Sets the size of display objects; [DEFAULT] is the one in use. */
open class RectLayout {
    open fun setSize(o: DisplayObject, width: Float, height: Float) = o.setSize(width, height)

    companion object {
        @JvmField
        val DEFAULT = RectLayout()
    }
}
