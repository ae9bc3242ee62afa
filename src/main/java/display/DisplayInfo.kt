/*
 * Reads the metrics from the current context on each call; nothing is cached.
 */
package display

import android.util.DisplayMetrics
import platform.Platform

/** The screen's density: [getScale] is the dp-to-px factor, [getLevel] its class 0 (ldpi) .. 5 (xxxhdpi). */
object DisplayInfo {
    private val metrics: DisplayMetrics
        get() = Platform.getContext().resources.displayMetrics

    @JvmStatic fun getScale() = metrics.density
    @JvmStatic fun getDensity() = metrics.density
    @JvmStatic fun getDpi() = metrics.densityDpi

    @JvmStatic fun getLevel() = levelOf(getScale())

    /**
     * The upper bounds are inclusive: 1.5 gives 2, 2.75 gives 4, and anything above 3 gives 5.
     */
    @JvmStatic fun levelOf(density: Float) = when {
        density <= 0.75f -> 0
        density <= 1f -> 1
        density <= 1.5f -> 2
        density <= 2f -> 3
        density <= 3f -> 4
        else -> 5
    }
}
