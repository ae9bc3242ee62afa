package m6

object MathUtils {
    /** Direction 1 (right) gives 1, direction 2 (left) gives -1, others 0. */
    @JvmStatic
    fun directionSign(direction: Int) = when (direction) {
        1 -> 1f
        2 -> -1f
        else -> 0f
    }
}
