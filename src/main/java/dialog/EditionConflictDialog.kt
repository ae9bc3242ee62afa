package dialog

import android.app.Activity
import android.app.AlertDialog
import locale.RtlConfig

/** Two editions of the app are installed: asks the user to keep only one. */
object EditionConflictDialog {
    @JvmStatic
    fun create(activity: Activity): AlertDialog = AlertDialog.Builder(activity)
        .setMessage(RtlConfig.get("Another edition of the app is installed. Please remove one of them."))
        .setPositiveButton(RtlConfig.get("OK"), null)
        .create()
}
