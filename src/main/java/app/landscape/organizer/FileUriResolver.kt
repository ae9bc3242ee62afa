package app.landscape.organizer

import android.net.Uri
import async.Deferred
import platform.Platform
import shared.HostSettings
import java.io.File

/** Gives a file of the app a content:// Uri through the app's FileProvider. */
class FileUriResolver {
    companion object {
        @JvmField
        val instance = FileUriResolver()
    }

    fun resolve(path: String): Deferred<Uri> {
        val result = Deferred<Uri>()
        try {
            result.resolve(androidx.core.content.FileProvider.getUriForFile(Platform.getContext(), HostSettings.authority(), File(path)))
        } catch (e: IllegalArgumentException) {
            result.reject(e)
        }
        return result
    }
}
