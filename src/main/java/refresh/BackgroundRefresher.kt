package refresh

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import aspects.AspectStore
import locale.RtlConfig
import notification.NotificationUpdater
import options.NotificationOptions
import settings.Prefs
import widget.WidgetUpdater
import yo.host.service.OngoingNotificationService
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.weather.WeatherInterval
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherRequest
import yo.lib.mp.model.weather.cache.ForecastWeatherRecord

/**
 * Redraws what the app shows outside itself (widgets, notification) with fresh weather and, with
 * the option on, tells once of a sudden warming or cooling in the home location's forecast. Started
 * on devices without WorkManager, it wakes the temperature-leap check every few hours (elsewhere
 * the weather worker wakes it).
 */
class BackgroundRefresher(private val app: Application) {
    companion object {
        const val RECEIVER = "yo.notification.temperatureleap.TemperatureLeapCheckReceiver"
        const val INTERVAL_MS = 3 * AlarmManager.INTERVAL_HOUR
        /** The channel the notification settings know the leap notification by. */
        const val LEAP_CHANNEL_ID = "temperature_notification"
        const val LEAP_NOTIFICATION_ID = 3
        /** A change (°C) from now to the same hour a day later that counts as sudden. */
        const val LEAP_DEGREES = 7f
        private const val DAY_MS = 24 * 60 * 60 * 1000L
        private const val NOTIFIED_START_KEY = "temperature_leap_notified_start"

        /** The forecast interval a day after [now] whose temperature differs by [LEAP_DEGREES] or more from the one at [now]. */
        @JvmStatic
        fun findLeap(intervals: List<WeatherInterval>, now: Long): WeatherInterval? {
            val base = intervals.firstOrNull { it.contains(now) }?.getWeather()?.temperature ?: return null
            val later = intervals.firstOrNull { it.contains(now + DAY_MS) } ?: return null
            val t = later.getWeather().temperature
            return later.takeIf { base.isProvided() && t.isProvided() && Math.abs(t.value - base.value) >= LEAP_DEGREES }
        }
    }

    var isStarted = false
        private set

    fun start() {
        isStarted = true
        val manager = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager? ?: return
        val intent = Intent().setComponent(ComponentName(app.packageName, RECEIVER))
        val pending = PendingIntent.getBroadcast(app, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        manager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + INTERVAL_MS, INTERVAL_MS, pending)
    }

    /** Loads the selected location's current weather when the cached one is stale, then redraws. */
    fun refresh() {
        if (NotificationOptions.isTemperatureLeap()) checkTemperatureLeap()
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

    private fun checkTemperatureLeap() {
        val homeId = YoModel.locationManager.resolveHomeId() ?: return
        val task = WeatherLoadTask(WeatherRequest(homeId, WeatherRequest.FORECAST))
        task.onFinishSignal.addOnce { onForecastLoaded(homeId, task) }
        task.start()
    }

    private fun onForecastLoaded(homeId: String, task: WeatherLoadTask) {
        val record = task.record as? ForecastWeatherRecord ?: return
        val now = System.currentTimeMillis()
        val leap = findLeap(record.intervals, now) ?: return
        // One notice per leap: a later check finding it again within the day stays quiet.
        if (Math.abs(leap.getStart() - Prefs.getLong(NOTIFIED_START_KEY)) < DAY_MS) return
        Prefs.putLong(NOTIFIED_START_KEY, leap.getStart())
        val base = record.intervals.first { it.contains(now) }.getWeather().temperature.value
        notifyLeap(homeId, base, leap.getWeather().temperature.value)
    }

    private fun notifyLeap(homeId: String, from: Float, to: Float) {
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(NotificationChannel(LEAP_CHANNEL_ID, RtlConfig.translate("Sudden warming or cooling"), NotificationManager.IMPORTANCE_DEFAULT))
        }
        val text = listOfNotNull(LocationInfoCollection.get(homeId)?.name,
            AspectStore.format("temperature", from, true) + " → " + AspectStore.format("temperature", to, true)).joinToString(", ")
        val notification = NotificationCompat.Builder(app, LEAP_CHANNEL_ID).setSmallIcon(app.applicationInfo.icon)
            .setContentTitle(RtlConfig.translate(if (to > from) "Sudden warming" else "Sudden cooling"))
            .setContentText(text)
            .setContentIntent(OngoingNotificationService.createLaunchIntent(app))
            .setAutoCancel(true)
            .build()
        manager.notify(LEAP_NOTIFICATION_ID, notification)
    }
}
