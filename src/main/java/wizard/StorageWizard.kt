package wizard

import android.content.pm.PackageManager
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import app.landscape.organizer.MainFragment
import locale.RtlConfig
import permission.PermissionController
import rs.lib.mp.event.EventSignal

/**
 * Asks the user to move the landscapes kept in shared storage into the app's own storage
 * ([Mode.MIGRATION]); reading them needs the storage permission, asked through the main screen's
 * [permissionController] when missing. [onFinish] tells [Result.OK] when the user agreed and may
 * read the files, [Result.CANCEL] otherwise; [shouldAskAgain] turns false on "Don't ask again".
 */
class StorageWizard(private val host: MainFragment, private val permissionController: PermissionController) {
    enum class Mode { MIGRATION }

    enum class Result { OK, CANCEL }

    @JvmField
    val onFinish = EventSignal<Result>()
    private var askAgain = true
    private var dialog: AlertDialog? = null
    private var finished = false

    fun shouldAskAgain() = askAgain

    fun start(mode: Mode) {
        check(mode == Mode.MIGRATION)
        dialog = AlertDialog.Builder(host.requireActivity())
            .setTitle(RtlConfig.get("Landscapes"))
            .setMessage(RtlConfig.get("Move your landscapes into the app storage?"))
            .setCancelable(true)
            .setPositiveButton(RtlConfig.get("OK")) { _, _ -> onAccepted() }
            .setNeutralButton(RtlConfig.get("Later")) { _, _ -> finish(Result.CANCEL) }
            .setNegativeButton(RtlConfig.get("Don't ask again")) { _, _ ->
                askAgain = false
                finish(Result.CANCEL)
            }
            .setOnCancelListener { finish(Result.CANCEL) }
            .create()
            .also { it.show() }
    }

    private fun onAccepted() {
        dialog = null
        if (ContextCompat.checkSelfPermission(host.requireContext(), PERMISSION) == PackageManager.PERMISSION_GRANTED) {
            finish(Result.OK)
            return
        }
        permissionController.request(3, arrayOf(PERMISSION)) { grantResults ->
            finish(if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) Result.OK else Result.CANCEL)
        }
    }

    private fun finish(result: Result) {
        if (finished) return
        finished = true
        dialog = null
        onFinish.dispatch(result)
    }

    fun dispose() {
        finished = true
        dialog?.dismiss()
        dialog = null
        onFinish.removeAll()
    }

    private companion object {
        const val PERMISSION = "android.permission.READ_EXTERNAL_STORAGE"
    }
}
