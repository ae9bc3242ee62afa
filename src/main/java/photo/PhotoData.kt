package photo

import android.graphics.Bitmap
import android.net.Uri
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * What the photo editor works on: the photo read from [uri] and the landscape made from it.
 */
class PhotoData(uri: Uri?) {
    /** The picture, or null when it was not read (or could not be). */
    @JvmField
    var photo: Bitmap? = null

    /** The landscape made from the photo; null until there is one. */
    @JvmField
    var landscapeInfo: LandscapeInfo? = null

    /** Where the photo is. A new place (the landscape's files moved) makes the data stale: it is read again. */
    var uri: Uri? = uri
        set(value) {
            field = value
            isStale = true
        }

    var isStale = false
        private set
}
