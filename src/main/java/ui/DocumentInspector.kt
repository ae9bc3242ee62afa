package ui

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

/** Looks at a content Uri opened with the app: is it a landscape file (.yla) or an image? */
object DocumentInspector {
    class Info(@JvmField val name: String?, @JvmField val mimeType: String?) {
        @JvmField
        val isLandscape = name?.endsWith(".yla", ignoreCase = true) == true
        @JvmField
        val isImage = mimeType?.startsWith("image/") == true
    }

    /** Null when the document cannot be queried. */
    @JvmStatic
    fun inspect(context: Context, uri: Uri): Info? = try {
        val resolver = context.contentResolver
        val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        }
        Info(name, resolver.getType(uri))
    } catch (e: Exception) {
        null
    }
}
