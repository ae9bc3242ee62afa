/*
 * Builds a Uri where a camera app can write a new JPEG named from the current time. On API 24 and
 * above, FileHelper creates the file and FileProvider exposes it under HostSettings' authority,
 * returning null if creation fails. Older devices get a plain file Uri in the public Pictures
 * folder, with no file created.
 */
package app.camera

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import androidx.core.content.FileProvider
import shared.HostSettings
import rs.lib.mp.file.FileHelper
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object CameraPhotoUris {
    @JvmStatic
    fun createPhotoUri(context: Context): Uri? {
        return if (Build.VERSION.SDK_INT >= 24) {
            val file = createPhotoFile(context) ?: return null
            FileProvider.getUriForFile(context, HostSettings.authority(), file)
        } else {
            @Suppress("DEPRECATION")
            val root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            @Suppress("DEPRECATION")
            Uri.fromFile(File(root, createFileName() + ".jpg"))
        }
    }

    private fun createPhotoFile(context: Context): File? {
        return FileHelper.createFile(context, createFileName(), ".jpg")
    }

    private fun createFileName(): String {
        // Locale.US keeps the timestamp digits ASCII whatever the device locale.
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        return "camera_landscape_$timestamp"
    }
}
