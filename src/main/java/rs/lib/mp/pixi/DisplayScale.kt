package rs.lib.mp.pixi

import android.content.res.Resources

/** Sizes in dp to pixels of this screen. */
object DisplayScale {
    @JvmStatic
    fun scale(dp: Float): Float = dp * Resources.getSystem().displayMetrics.density
}
