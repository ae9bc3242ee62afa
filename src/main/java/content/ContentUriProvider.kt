package content

import android.app.Application
import android.net.Uri
import androidx.core.content.FileProvider
import shared.HostSettings
import java.io.File

/** Gives other apps content:// access to the app's files through its FileProvider. */
class ContentUriProvider(private val app: Application) {
    fun getUri(file: File): Uri = FileProvider.getUriForFile(app, HostSettings.authority(), file)
}
