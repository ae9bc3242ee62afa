package animation

/** Maps the elapsed fraction of an animation (0..1) to the fraction of the change applied. */
fun interface Interpolator {
    fun getInterpolation(input: Float): Float
}

object Interpolators {
    @JvmField
    val LINEAR = Interpolator { it }

    /** Slow at both ends, as a cosine. */
    @JvmField
    val ACCELERATE_DECELERATE = Interpolator { (Math.cos((it + 1) * Math.PI) / 2 + 0.5).toFloat() }

    @JvmStatic
    fun defaultInterpolator(): Interpolator = ACCELERATE_DECELERATE

    @JvmStatic
    fun linear(): Interpolator = LINEAR
}
