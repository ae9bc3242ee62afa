/*
 * Takes the landscape id from the launching intent, turns it into a URI another app can read (a
 * content URL as it is, a local file through the FileProvider), offers it with ACTION_SEND in the
 * chooser and, when the chooser returns, finishes with its result code; any id it cannot turn into
 * a URI ends it at once as cancelled.
 */
package popup

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.core.content.FileProvider
import shared.HostSettings
import yo.lib.mp.model.landscape.LandscapeInfo
import java.io.File

/**
 * Shares a landscape of the user's (a local file or a content URL) with the system share sheet,
 * then finishes with the share sheet's result.
 */
class ShareLandscapeActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the activity is recreated, the chooser was already started, and its result still
        // arrives in onActivityResult, so starting it again would open a second one.
        if (savedInstanceState != null) return
        val id = intent.getStringExtra(EXTRA_LANDSCAPE_ID)
        val uri = id?.let { toUri(it) }
        if (uri == null) {
            setResult(RESULT_CANCELED)
            finish()
            return
        }
        val send = Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivityForResult(Intent.createChooser(send, null), 1)
    }

    private fun toUri(id: String): Uri? {
        if (LandscapeInfo.isContentUrl(id)) return Uri.parse(id)
        val path = (if (id.startsWith("file://")) Uri.parse(id).path else id) ?: return null
        val file = File(path)
        if (!file.exists()) return null
        return try {
            // If the file lies outside the provider's configured paths, this throws, and the share
            // is then cancelled like a missing file.
            FileProvider.getUriForFile(this, HostSettings.authority(), file)
        } catch (e: RuntimeException) {
            null
        }
    }

    @Deprecated("startActivityForResult")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        setResult(resultCode)
        finish()
    }

    companion object {
        const val EXTRA_LANDSCAPE_ID = "landscapeId"

        @JvmStatic
        fun createIntent(activity: Activity, info: LandscapeInfo): Intent =
            Intent(activity, ShareLandscapeActivity::class.java).putExtra(EXTRA_LANDSCAPE_ID, info.id)
    }
}
