package rs.lib.mp.pixi

/** Pixels per dp of each density level, 0 (ldpi) .. 5 (xxxhdpi). */
object PixelSizes {
    private val SCALES = floatArrayOf(0.75f, 1f, 1.5f, 2f, 3f, 4f)

    @JvmStatic
    fun getScale(level: Int): Float = SCALES[level.coerceIn(0, SCALES.size - 1)]
}
