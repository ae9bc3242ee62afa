package l7

import kotlin.math.PI

object AngleUtils {
    private const val TWO_PI = (2 * PI).toFloat()

    private fun positive(a: Float): Float {
        val r = a % TWO_PI
        return if (r < 0) r + TWO_PI else r
    }

    /**
     * True when turning from [from] to [to] (radians; decreasing when [ccw]) passed [target]
     * (or reached it).
     */
    @JvmStatic
    fun crossed(from: Float, to: Float, target: Float, ccw: Boolean): Boolean {
        val step = positive(if (ccw) from - to else to - from)
        val toTarget = positive(if (ccw) from - target else target - from)
        return step != 0f && toTarget != 0f && toTarget <= step
    }
}

object Interpolation {
    /** [v] moved linearly from [a]..[b] onto [x]..[y], held inside [x]..[y]. */
    @JvmStatic
    fun interpolate(v: Float, a: Float, b: Float, x: Float, y: Float): Float {
        if (a == b) return x
        val t = ((v - a) / (b - a)).coerceIn(0f, 1f)
        return x + t * (y - x)
    }
}
