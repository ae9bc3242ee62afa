package fileaccess

import android.content.Context
import android.net.Uri

/** Whether the app can read the file behind a Uri now, without asking for a permission. */
object FileAccess {
    @JvmStatic
    fun canRead(context: Context, uri: Uri): Boolean = try {
        context.contentResolver.openInputStream(uri)?.use { true } ?: false
    } catch (e: Exception) {
        false
    }
}
