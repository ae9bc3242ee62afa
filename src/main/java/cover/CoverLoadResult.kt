package cover

import android.graphics.Bitmap

/** A finished cover load: the picture (null when there is none) and whether it is an animated one. */
class CoverLoadResult(private val bitmap: Bitmap?, private val animated: Boolean) {
    fun bitmap() = bitmap
    fun isAnimated() = animated
}
