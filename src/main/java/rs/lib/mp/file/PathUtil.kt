package rs.lib.mp.file

import android.net.Uri

object PathUtil {
    private val imageExtensions = setOf("jpg", "jpeg", "png", "webp", "gif", "bmp", "heic", "heif")

    @JvmStatic
    fun isImageMimeType(mime: String?) = mime != null && mime.startsWith("image/")

    /** True when the uri's path ends with an image file extension. */
    @JvmStatic
    fun isImageUri(uri: Uri?): Boolean {
        val path = uri?.lastPathSegment ?: return false
        return path.substringAfterLast('.', "").lowercase() in imageExtensions
    }
}
