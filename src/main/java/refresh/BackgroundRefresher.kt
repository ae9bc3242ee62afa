package refresh

import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import notification.NotificationUpdater
import widget.WidgetUpdater
import yo.host.service.OngoingNotificationService
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherRequest

/**
 * Redraws what the app shows outside itself (widgets, notification) with fresh weather. Started
 * on devices without WorkManager, it wakes the temperature-leap check every few hours.
 */
class BackgroundRefresher(private val app: Application) {
    companion object {
        const val RECEIVER = "yo.notification.temperatureleap.TemperatureLeapCheckReceiver"
        const val INTERVAL_MS = 3 * AlarmManager.INTERVAL_HOUR
    }

    var isStarted = false
        private set

    fun start() {
        isStarted = true
        val manager = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager? ?: return
        val intent = Intent().setComponent(ComponentName(app.packageName, RECEIVER))
        val pending = PendingIntent.getBroadcast(app, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        manager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + INTERVAL_MS, INTERVAL_MS, pending)
    }

    /** Loads the selected location's current weather when the cached one is stale, then redraws. */
    fun refresh() {
        val locationId = OngoingNotificationService.resolveSelectedLocationId()
        if (locationId == null) {
            redraw()
            return
        }
        val task = WeatherLoadTask(WeatherRequest(locationId, WeatherRequest.CURRENT))
        task.onFinishSignal.addOnce { redraw() }
        task.start()
    }

    private fun redraw() {
        WidgetUpdater.updateAll(app)
        val intent = Intent(NotificationUpdater.ACTION_UPDATE).setPackage(app.packageName)
        if (app.packageManager.resolveService(intent, 0) != null) app.startService(intent)
    }
}
