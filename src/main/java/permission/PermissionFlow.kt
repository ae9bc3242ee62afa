package permission

import activityresult.ActivityResultController
import android.content.pm.PackageManager
import android.os.Build
import app.landscape.organizer.MainFragment
import rs.lib.mp.event.EventSignal

/**
 * Gets the storage access a job needs. From Android 10 on the app writes only to its own storage,
 * which needs no grant; before that it asks for the storage permission.
 */
class PermissionFlow(private val fragment: MainFragment, private val results: ActivityResultController) {
    enum class Purpose { SAVE_LANDSCAPE }

    enum class Result { OK, DENIED }

    @JvmField
    val onFinish = EventSignal<Result>()

    fun start(purpose: Purpose) {
        if (Build.VERSION.SDK_INT >= 29) return onFinish.dispatch(Result.OK)
        fragment.requestStoragePermission { grants ->
            onFinish.dispatch(if (grants.isNotEmpty() && grants[0] == PackageManager.PERMISSION_GRANTED) Result.OK else Result.DENIED)
        }
    }
}
