package saver

import android.graphics.Bitmap
import androidx.fragment.app.Fragment
import holder.DataHolder
import org.json.JSONObject
import result.ActivityResultDispatcher
import rs.lib.mp.event.EventSignal
import yo.lib.mp.model.landscape.LandscapeManifestLoadTask
import java.io.File

/**
 * Saves the landscape the photo editor made from its photo data (that of [fragment]'s activity):
 * with the photo read, its folder gets the photo and a manifest (named as the folder, the photo's
 * size), and it is kept in the app's landscape collection. [onResult] tells how a save went. Results of
 * activities a save starts would come back through [dispatcher]; this save starts none.
 */
class LandscapeSaver(private val fragment: Fragment, private val dispatcher: ActivityResultDispatcher) {
    enum class Action { SAVE_LANDSCAPE }

    /** FAILED: there was no landscape to save. */
    enum class Result { OK, FAILED }

    @JvmField
    val onResult = EventSignal<Result>()

    fun perform(action: Action) {
        when (action) {
            Action.SAVE_LANDSCAPE -> {
                val data = (fragment.activity as? DataHolder)?.photoData
                val landscape = data?.landscapeInfo
                val photo = data?.photo
                val dir = landscape?.localPath?.let { File(it) }
                if (photo != null && dir != null) {
                    dir.mkdirs()
                    File(dir, "photo.jpg").outputStream().use { photo.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                    val manifest = JSONObject().put("name", dir.name).put("width", photo.width).put("height", photo.height)
                    File(dir, LandscapeManifestLoadTask.MANIFEST).writeText(manifest.toString())
                }
                landscape?.apply()
                onResult.dispatch(if (landscape != null) Result.OK else Result.FAILED)
            }
        }
    }
}
