package sync

import android.app.Application
import notification.NotificationUpdater
import platform.Platform

/**
 * Background weather sync on devices without WorkManager: started by the host, woken by the rain
 * check alarm; a check redraws the notification, which shows the coming rain.
 */
class SyncController(private val app: Application) {
    var isStarted = false
        private set
    var lastCheckMs = 0L
        private set

    fun start() {
        isStarted = true
    }

    fun checkRainAlarm() {
        Platform.getMainThread().assertThread()
        lastCheckMs = System.currentTimeMillis()
        app.startService(android.content.Intent(NotificationUpdater.ACTION_UPDATE).setPackage(app.packageName))
    }
}
