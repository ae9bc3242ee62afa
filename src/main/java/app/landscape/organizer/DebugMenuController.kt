package app.landscape.organizer

import android.app.AlertDialog
import app.core2.App
import locale.RtlConfig

/** The overflow menu's "Debug" item (debug builds and developer flag): a list of actions on the app. */
class DebugMenuController(private val app: App) {
    fun open() {
        val activity = app.getMainFragment()?.activity ?: return
        val labels = arrayOf("Reload weather", "Store shots", "Reset")
        AlertDialog.Builder(activity)
            .setTitle("Debug")
            .setItems(labels) { _, which ->
                when (which) {
                    0 -> app.reloadWeather()
                    1 -> app.requireDataController().openStoreShots()
                    2 -> app.requestReset()
                }
            }
            .setNegativeButton(RtlConfig.translate("Cancel"), null)
            .show()
    }
}
