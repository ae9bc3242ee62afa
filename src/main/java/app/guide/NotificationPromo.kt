/*
 * Tells the user the temperature notification is missing and offers a button that opens the
 * relevant notification settings. onLaunch shows the dialog built by createDialogBuilder. On every
 * dismissal, the dialog's listener updates the repeat schedule under the
 * "temperatureNotificationMissing" key and then calls back so the promo dismisses itself.
 * shouldOffer and isNotificationMissing are static checks for deciding whether to show it.
 */
package app.guide

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import locale.RtlConfig as Translator
import options.GuideOptions
import options.NotificationOptions
import options.OptionsClock
import c6.IntentLauncher
import yo.app.R

class NotificationPromo(host: GuideController) : TimedPromo(host) {
    private fun showDialog() {
        val activity: Activity = activity()
        // The callback runs after the schedule has been updated, on any dismissal, including after
        // the button or a cancel.
        val builder: AlertDialog.Builder = createDialogBuilder(activity) { dismiss() }
        val dialog: AlertDialog = builder.create()
        dialog.show()
    }

    override fun onLaunch() {
        showDialog()
    }

    companion object {
        fun createDialogBuilder(activity: Activity, dismissed: () -> Unit): AlertDialog.Builder {
            val view: View = View.inflate(activity, R.layout.alert_check_box, null)
            val box: CheckBox = view.findViewById<View>(R.id.alert_checkbox) as CheckBox
            // The Remind Me Later box starts checked, so a plain dismissal reschedules the
            // reminder.
            box.setChecked(true)
            box.setText(Translator.translate("Remind Me Later"))
            val title: String = Translator.translate("Temperature is gone from the status bar.")
            val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
            builder.setMessage(
                Translator.translate("Cause: notifications were disabled for YoWindow.") + "\n                    \n" + Translator.translate(
                    "Enable notifications to display the temperature."
                )
            )
            builder.setTitle(title)
            builder.setIcon(R.drawable.ic_yowindow_circle_icon)
            builder.setCancelable(true)
            builder.setView(view)
            builder.setPositiveButton(
                Translator.format("Open {0}", Translator.translate("Notification Settings"))
            ) { dialog, which ->
                val supported: Boolean = IntentLauncher.areNotificationsEnabled(activity)
                val enabled: Boolean = IntentLauncher.isChannelEnabled(activity, "prima")
                // If app notifications are off, the app-level settings open. If only the "prima"
                // channel is off, that channel's settings open. If both are on, the app-level
                // settings open anyway.
                if (!supported) {
                    IntentLauncher.openNotificationSettings(activity)
                } else if (!enabled) {
                    IntentLauncher.openChannelSettings(activity, "prima")
                } else {
                    IntentLauncher.openNotificationSettings(activity)
                }
            }
            builder.setOnDismissListener(DialogInterface.OnDismissListener { dialog ->
                if (box.isChecked()) {
                    val now: Long = OptionsClock.now()
                    // Each remind-later doubles the wait. With a stored delay D, the next time
                    // becomes now + D and D is stored as 2D, so the waits run D, 2D, 4D.
                    val minimumDelay: Long =
                        GuideOptions.getRepeatDelay("temperatureNotificationMissing")
                    GuideOptions.setRepeatDelay("temperatureNotificationMissing", minimumDelay * 2)
                    GuideOptions.setNextTime("temperatureNotificationMissing", now + minimumDelay)
                } else {
                    // When the box is unchecked, the next time is set to -1 and the stored delay
                    // is left unchanged.
                    GuideOptions.setNextTime("temperatureNotificationMissing", -1)
                }
                dismissed()
            })
            return builder
        }

        @JvmStatic
        fun shouldOffer(): Boolean {
            return NotificationOptions.isEnabled() && NotificationOptions.isDue()
        }

        /**
         * The offer is due but the system does not show the temperature notification: the app's
         * notifications or its "prima" channel are off.
         */
        @JvmStatic
        fun isNotificationMissing(): Boolean {
            val context = platform.Platform.getContext()
            // If shouldOffer is false, the check short-circuits and the notification state is not
            // queried.
            return shouldOffer() && (!IntentLauncher.areNotificationsEnabled(context) || !IntentLauncher.isChannelEnabled(context, "prima"))
        }
    }
}
