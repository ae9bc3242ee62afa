package dialogs

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import locale.RtlConfig

/** Asks the user to allow exact alarms so the alarm clock rings on time; the positive button runs [onOpen]. */
object ExactAlarmDialog {
    @JvmStatic
    fun create(activity: Activity, onOpen: () -> Unit): AlertDialog = AlertDialog.Builder(activity)
        .setTitle(RtlConfig.get("Alarm Clock"))
        .setMessage(RtlConfig.get("Allow the app to set exact alarms, so that the alarm clock rings on time."))
        .setCancelable(true)
        .setPositiveButton(RtlConfig.get("Open Settings")) { _, _ -> onOpen() }
        .setNegativeButton(RtlConfig.get("Cancel"), null)
        .create()
}
