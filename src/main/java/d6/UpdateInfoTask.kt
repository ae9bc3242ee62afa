package d6

import com.google.android.play.core.appupdate.AppUpdateManager
import rs.lib.mp.RsError
import rs.lib.mp.task.Task2

/** Asks the store for the app's [UpdateInfo]; finishes with [info] set, or with the store's error. */
class UpdateInfoTask(private val manager: AppUpdateManager) : Task2() {
    var info: UpdateInfo? = null
        private set

    override fun doStart() {
        manager.appUpdateInfo
            .addOnSuccessListener { result ->
                if (isCancelled || isFinished) return@addOnSuccessListener
                info = UpdateInfo(result)
                done()
            }
            .addOnFailureListener { e ->
                if (isCancelled || isFinished) return@addOnFailureListener
                errorFinish(RsError("error", e.message ?: e.toString()))
            }
    }
}
