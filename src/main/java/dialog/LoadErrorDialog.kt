package dialog

import android.app.Activity
import android.app.AlertDialog
import locale.RtlConfig

/** Tells the user the app cannot start because a part of it ([what]) failed to load; OK closes the app. */
object LoadErrorDialog {
    @JvmStatic
    fun create(activity: Activity, what: String): AlertDialog = AlertDialog.Builder(activity)
        .setMessage(RtlConfig.get("The app cannot be launched") + " (" + what + ")")
        .setCancelable(false)
        .setPositiveButton(RtlConfig.get("OK")) { _, _ -> activity.finish() }
        .create()
}
