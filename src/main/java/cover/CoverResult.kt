package cover

import android.graphics.Bitmap

/** A finished cover load as the card reads it: the picture, null when there is none. */
class CoverResult(private val image: Bitmap?) {
    fun getImage() = image
}
