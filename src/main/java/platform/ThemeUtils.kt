package platform

import android.content.Context
import android.view.ContextThemeWrapper

/** Colors read from a theme: [value] is the first requested attribute. */
class ThemeColors(@JvmField val value: Int)

object ThemeUtils {
    /** Resolves the color attributes [attrs] in theme [themeResId] over [context]. */
    @JvmStatic
    fun resolveColors(context: Context, themeResId: Int, attrs: IntArray): ThemeColors {
        val a = ContextThemeWrapper(context, themeResId).obtainStyledAttributes(attrs)
        try {
            return ThemeColors(a.getColor(0, 0))
        } finally {
            a.recycle()
        }
    }
}
