package d6

import android.app.Activity
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.InstallStatus
import rs.lib.mp.event.EventSignal

/**
 * The app's side of the store's in-app update: asks for update info, starts the update flow, and
 * passes the install status changes (Play core's codes) to [getInstallStateSignal] from a flow's start
 * until a final state (installed, failed, canceled) or [dispose].
 */
class AppUpdater(private val manager: AppUpdateManager) {
    companion object {
        private val FINAL_STATES = setOf(InstallStatus.INSTALLED, InstallStatus.FAILED, InstallStatus.CANCELED)
    }

    private val installStateSignal = EventSignal<Int>()
    private var listening = false
    private val installListener = InstallStateUpdatedListener { state ->
        installStateSignal.dispatch(state.installStatus())
        if (state.installStatus() in FINAL_STATES) stopListening()
    }

    fun getInstallStateSignal(): EventSignal<Int> = installStateSignal

    /** A task not started yet. */
    fun requestUpdateInfo(): UpdateInfoTask = UpdateInfoTask(manager)

    fun startUpdateFlowForResult(info: UpdateInfo, updateType: Int, activity: Activity, requestCode: Int) {
        if (!listening) {
            manager.registerListener(installListener)
            listening = true
        }
        manager.startUpdateFlowForResult(info.info, updateType, activity, requestCode)
    }

    /** The flow's activity has answered: the download it started goes on reporting its states. */
    fun finishUpdateFlow() {
    }

    private fun stopListening() {
        if (listening) {
            manager.unregisterListener(installListener)
            listening = false
        }
    }

    /** Installs a downloaded flexible update (the app restarts). */
    fun completeUpdate() {
        manager.completeUpdate()
    }

    fun dispose() {
        stopListening()
        installStateSignal.removeAll()
    }
}
