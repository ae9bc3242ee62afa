package app.landscape.organizer

import android.app.AlertDialog
import android.widget.Toast
import locale.RtlConfig

/**
 * The overflow popup's surprise button: lists the surprises the shown landscape's manifest offers
 * and plays the chosen one as the landscape's special event (on the GL thread).
 */
class SurpriseMenuController(private val menu: OverflowMenuController) {
    fun open() {
        val app = menu.getFragment().appController
        val activity = menu.getMainActivity()
        val landscape = app.view.landscapeController.landscapeContainer.landscape
        val items = landscape.info?.getManifest()?.getSurpriseMenuUi()?.getChildren()
        if (items.isNullOrEmpty()) {
            Toast.makeText(activity, RtlConfig.translate("No surprises here"), Toast.LENGTH_SHORT).show()
            return
        }
        val labels = items.map { it.emoji + " " + RtlConfig.translate(it.label) }.toTypedArray()
        AlertDialog.Builder(activity)
            .setItems(labels) { _, which ->
                val name = items[which].label
                app.threadController.post { landscape.specialEvent(name) }
            }
            .show()
    }
}
