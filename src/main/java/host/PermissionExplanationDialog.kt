/*
 * Shows an alert with the set message. On OK it asks the permission controller, under the given
 * request code, for background location on API 29 and up or for fine location below that.
 * setMessage must come before show, because the builder reads the message only when the dialog is
 * built. Every dismissal, whether by a button or otherwise, dispatches onDismiss.
 */
package host

import android.Manifest
import android.app.AlertDialog
import android.os.Build
import locale.RtlConfig
import permission.PermissionCallback
import permission.PermissionController
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventSignal

/**
 * Explains why the app needs the location all the time (widgets, wallpaper, notification) and, when
 * the user agrees, asks for it under request code [requestCode].
 */
class PermissionExplanationDialog(private val controller: PermissionController, private val requestCode: Int) {
    @JvmField
    val onDismiss = EventSignal<Event>()
    private var message: String? = null
    private var dialog: AlertDialog? = null

    fun setMessage(text: String?) {
        message = text
    }

    fun show() {
        dialog = AlertDialog.Builder(controller.fragment.requireContext())
            .setMessage(message)
            .setPositiveButton(RtlConfig.get("OK")) { _, _ -> request() }
            .setNegativeButton(RtlConfig.get("Cancel"), null)
            .setOnDismissListener { onDismiss.dispatch(Event("dismiss")) }
            .show()
    }

    fun dismiss() {
        dialog?.dismiss()
        // Cleared so that a second dismiss does nothing.
        dialog = null
    }

    private fun request() {
        // ACCESS_BACKGROUND_LOCATION exists only from API 29, so older systems are asked for fine
        // location.
        val permissions = if (Build.VERSION.SDK_INT >= 29) arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        controller.request(requestCode, permissions, PermissionCallback { })
    }
}
