package geometry

object SizeUtil {
    /** The size a full-screen picture is shown at: the longer side of the screen. */
    @JvmStatic fun resolveViewSize(width: Int, height: Int) = maxOf(width, height)
}
