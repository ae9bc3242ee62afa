package exif

import androidx.exifinterface.media.ExifInterface
import java.io.InputStream

object ExifUtil {
    /** The rotation the photo's EXIF orientation asks for: 0, 90, 180 or 270. */
    @JvmStatic
    fun readRotationDegrees(input: InputStream): Int = try {
        ExifInterface(input).rotationDegrees
    } catch (e: Exception) {
        0
    }
}
