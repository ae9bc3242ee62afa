/*
 * Registers the ongoing-notification channel with the system NotificationManager, labelled with
 * the app's name and set to low importance.
 */
package app.core

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import yo.host.service.OngoingNotificationService

/** Creates the app's notification channels once the model has loaded. */
class NotificationController {
    fun start() {
        // Notification channels exist only from API 26, so on older systems nothing is created.
        if (Build.VERSION.SDK_INT < 26) return
        val context = YoHost.getInstance().context
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(NotificationChannel(OngoingNotificationService.CHANNEL_ID,
            context.applicationInfo.loadLabel(context.packageManager), NotificationManager.IMPORTANCE_LOW))
    }
}
