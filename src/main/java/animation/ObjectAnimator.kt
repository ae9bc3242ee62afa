package animation

/** Animates a float property of [target] from its value at the start to the values set. */
open class ObjectAnimator(val target: Any, property: Property<*, Float>) : Animator() {
    @Suppress("UNCHECKED_CAST")
    private val animator = PropertyAnimator.createFloat(property as Property<Any, Float>)

    fun setFloatValues(vararg values: Float) = animator.setFloatValues(*values)

    override fun doStart() = animator.readFromTarget(target)

    override fun doUpdate(fraction: Float) {
        animator.evaluate(fraction)
        animator.setTargetValue(target)
    }
}
