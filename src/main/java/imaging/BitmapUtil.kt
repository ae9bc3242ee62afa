package imaging

import android.graphics.Bitmap
import android.graphics.Matrix

object BitmapUtil {
    /** [bitmap] turned clockwise by [degrees]; the same bitmap when 0. */
    @JvmStatic
    fun rotate(bitmap: Bitmap, degrees: Int): Bitmap {
        if (degrees % 360 == 0) return bitmap
        val m = Matrix().apply { postRotate(degrees.toFloat()) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, m, true)
    }
}
