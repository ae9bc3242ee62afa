package math

object MathUtil {
    /** Equal within 1e-4; two NaNs are equal. */
    @JvmStatic
    fun isEqual(a: Float, b: Float): Boolean = a == b || Math.abs(a - b) < 1e-4f || (a.isNaN() && b.isNaN())

    @JvmStatic
    fun min(a: Float, b: Float) = Math.min(a, b)

    @JvmStatic
    fun max(a: Float, b: Float) = Math.max(a, b)

    @JvmStatic
    fun round(v: Float): Int = Math.round(v)

    /** Maps [v] from [a1]..[a2] to [b1]..[b2], clamped to the target range. */
    @JvmStatic
    fun map(v: Float, a1: Float, a2: Float, b1: Float, b2: Float): Float {
        val t = ((v - a1) / (a2 - a1)).coerceIn(0f, 1f)
        return b1 + t * (b2 - b1)
    }
}
