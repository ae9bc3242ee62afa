package refresh

import android.app.Application
import android.content.Intent
import notification.NotificationUpdater
import widget.WidgetUpdater

/** Redraws what the app shows outside itself (widgets, notification) when the weather changes. */
class BackgroundRefresher(private val app: Application) {
    var isStarted = false
        private set

    fun start() {
        isStarted = true
    }

    fun refresh() {
        WidgetUpdater.updateAll(app)
        val intent = Intent(NotificationUpdater.ACTION_UPDATE).setPackage(app.packageName)
        if (app.packageManager.resolveService(intent, 0) != null) app.startService(intent)
    }
}
