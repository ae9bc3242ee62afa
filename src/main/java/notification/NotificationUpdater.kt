package notification

import android.content.Intent
import platform.Platform

/** Asks the ongoing-notification service to redraw the notification once the host has started it. */
class NotificationUpdater {
    companion object {
        const val ACTION_UPDATE = "yo.notification.UPDATE"
    }

    var isStarted = false
        private set

    fun start() {
        isStarted = true
        update()
    }

    fun update() {
        if (!isStarted) return
        val context = Platform.getContext()
        val intent = Intent(ACTION_UPDATE).setPackage(context.packageName)
        if (context.packageManager.resolveService(intent, 0) == null) return
        context.startService(intent)
    }
}
