/*
 * Asks for exact-alarm permission unless the app already has it. The dialog's button opens the
 * system screen for that permission, and any dismissal of the dialog dismisses the promo. Setting
 * visible in init makes TimedPromo launch it as soon as it starts, with no delay.
 */
package app.guide

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import dialogs.ExactAlarmDialog
import c6.IntentLauncher as AlarmPermissions

class ExactAlarmPromo(host: GuideController) : TimedPromo(host) {
    private var dialog: AlertDialog? = null

    init {
        visible = true
    }

    @SuppressLint("InlinedApi")
    private fun showExactAlarmDialog() {
        val activity = getHost().requireActivity()
        val dialog = ExactAlarmDialog.create(activity) {
            // That settings action exists only from Android 12 (S), so on older systems the check
            // throws before startActivity.
            check(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
            activity.startActivity(intent)
        }
        dialog.setOnDismissListener { dismiss() }
        this.dialog = dialog
        dialog.show()
    }

    override fun doDispose() {
        val dialog = dialog
        if (dialog != null) {
            // Dismissing here also fires the dismiss listener set in showExactAlarmDialog.
            dialog.dismiss()
            this.dialog = null
        }
    }

    override fun onLaunch() {
        if (AlarmPermissions.canScheduleExactAlarms(getHost().requireContext())) {
            dismiss()
            return
        }
        showExactAlarmDialog()
    }
}
