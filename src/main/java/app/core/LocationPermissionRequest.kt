package app.core

import android.app.Activity
import android.content.pm.PackageManager
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentActivity
import app.landscape.organizer.MainFragment
import locale.RtlConfig
import rs.lib.mp.event.EventSignal

/**
 * Asks for the background location permission through the main screen's permission requests (the
 * main screen asks with request code 2, which callers give as [requestCode]), first explaining why
 * with the message when [setShowRationale] is set.
 * [onFinish] tells once the user has answered; [askAgain] turns false when the user declines for good.
 */
class LocationPermissionRequest(private val activity: Activity, private val requestCode: Int) {
    @JvmField
    val onFinish = EventSignal<LocationPermissionRequest>()
    @JvmField
    var askAgain = true
    @JvmField
    var isGranted = false
    private var message: String? = null
    private var showRationale = false
    private var dialog: AlertDialog? = null
    private var finished = false

    fun setMessage(message: String) {
        this.message = message
    }

    fun setShowRationale(show: Boolean) {
        showRationale = show
    }

    fun start() {
        val text = message
        if (!showRationale || text == null) {
            request()
            return
        }
        dialog = AlertDialog.Builder(activity)
            .setMessage(text)
            .setCancelable(true)
            .setPositiveButton(RtlConfig.get("OK")) { _, _ -> request() }
            .setNegativeButton(RtlConfig.get("No, thanks")) { _, _ ->
                askAgain = false
                finish()
            }
            .setOnCancelListener { finish() }
            .create()
            .also { it.show() }
    }

    private fun request() {
        dialog = null
        val fragment = (activity as? FragmentActivity)?.supportFragmentManager?.fragments?.firstOrNull { it is MainFragment } as MainFragment?
        if (fragment == null) {
            finish()
            return
        }
        fragment.requestPermissions(arrayOf(PERMISSION)) { grantResults ->
            isGranted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
            // Declined with "don't ask again": the system no longer shows its prompt.
            if (!isGranted && !ActivityCompat.shouldShowRequestPermissionRationale(activity, PERMISSION)) askAgain = false
            finish()
        }
    }

    fun cancel() {
        if (finished) return
        finished = true
        dialog?.dismiss()
        dialog = null
    }

    private fun finish() {
        if (finished) return
        finished = true
        onFinish.dispatch(this)
    }

    companion object {
        const val PERMISSION = "android.permission.ACCESS_BACKGROUND_LOCATION"
    }
}
