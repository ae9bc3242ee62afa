package cardview

import android.app.Activity
import android.content.Intent
import items.LandscapeItem
import locale.RtlConfig
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeServer

/**
 * Shares a server landscape: its name and web address through the system share sheet. The card
 * starts the chooser through [onStartActivity]; a landscape with no address reports [onError].
 */
class LandscapeCoverShareController(private val activity: Activity) {
    var onError: ((String?) -> Unit)? = null
    var onProgress: ((Boolean) -> Unit)? = null
    var onStartActivity: ((Intent) -> Unit)? = null
    private var disposed = false

    fun share(item: LandscapeItem) {
        if (disposed) return
        val id = item.landscapeId
        if (!LandscapeInfo.isRemote(id)) {
            onError?.invoke(null)
            return
        }
        onProgress?.invoke(true)
        val url = LandscapeServer.resolvePhotoLandscapeUrl(LandscapeServer.parseShortId(id))
        val name = item.info?.manifest?.name ?: item.title ?: RtlConfig.get("Landscape")
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, name).putExtra(Intent.EXTRA_TEXT, "$name\n$url")
        onProgress?.invoke(false)
        onStartActivity?.invoke(Intent.createChooser(send, RtlConfig.get("Share")))
    }

    fun dispose() {
        disposed = true
        onError = null
        onProgress = null
        onStartActivity = null
    }
}
