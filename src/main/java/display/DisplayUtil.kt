/*
 * Converts dp to px, rounding to the nearest pixel: 3 dp at a density of 1.5 gives 5.
 */
package display

import android.content.Context
import kotlin.math.roundToInt

object DisplayUtil {
    @JvmStatic
    fun dpToPx(context: Context, dp: Int): Int = (dp * context.resources.displayMetrics.density).roundToInt()
}
