package animation

/** Moves one float property of [target] (x unless told otherwise) to [setTarget]'s value. */
class Tween(val target: Any, private var property: FloatProperty<Any>) : Animation() {
    private var from = 0f
    private var to = 0f

    fun setTarget(value: Float) {
        to = value
    }

    fun setTargetY(value: Float) {
        property = DisplayProperties.Y
        to = value
    }

    fun getTargetValue() = to

    override fun doStart() {
        from = property.get(target)
    }

    override fun doUpdate(fraction: Float) = property.setFloat(target, from + (to - from) * fraction)
}
