package rs.lib.mp.pixi

/**
 * Fades a display object as one picture: the [target] is moved into [displayObject], whose alpha
 * is the fade's, and this object marks the fade's place. Disposing it gives up the target (left
 * where it is) and leaves taking the two objects out of their parent to the caller.
 */
class FadeDisplayObject : DisplayObject() {
    @JvmField val displayObject = DisplayObjectContainer()
    var target: DisplayObject? = null
        private set
    /** Whether the target is drawn into a picture first and that is faded (so overlaps don't show). */
    var isCacheAsBitmap = false
        private set
    private var disposed = false

    init {
        displayObject.name = "fade"
    }

    fun setCacheAsBitmap(value: Boolean) {
        isCacheAsBitmap = value
    }

    fun setTarget(dob: DisplayObject) {
        target?.let { if (it.parent === displayObject) displayObject.removeChild(it) }
        target = dob
        dob.parent?.removeChild(dob)
        displayObject.addChild(dob)
    }

    override fun isDisposed() = disposed

    override fun dispose() {
        if (disposed) return
        disposed = true
        target?.let { if (it.parent === displayObject) displayObject.removeChild(it) }
        target = null
    }
}
