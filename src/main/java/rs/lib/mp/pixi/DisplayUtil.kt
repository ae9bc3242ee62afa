package rs.lib.mp.pixi

object DisplayUtil {
    /** Adds [child] to [parent] at [index] (at the end if -1) when visible, takes it out when not. */
    @JvmStatic
    fun setChildVisible(parent: DisplayObjectContainer, child: DisplayObject, visible: Boolean, index: Int) {
        if (visible == (child.parent === parent)) return
        if (!visible) parent.removeChild(child)
        else if (index < 0 || index > parent.numChildren) parent.addChild(child)
        else parent.addChildAt(child, index)
    }

    @JvmStatic
    fun setSize(o: DisplayObject, width: Float, height: Float) = o.setSize(width, height)

    /** Whether [o] is [container] or inside it. */
    @JvmStatic
    fun contains(container: DisplayObject, o: DisplayObject?): Boolean {
        var p = o
        while (p != null) {
            if (p === container) return true
            p = p.parent
        }
        return false
    }
}
