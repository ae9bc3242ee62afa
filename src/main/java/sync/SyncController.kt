package sync

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import locale.RtlConfig
import notification.NotificationUpdater
import options.NotificationOptions
import platform.Platform
import settings.Prefs
import yo.host.service.OngoingNotificationService
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.weather.WeatherInterval
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherRequest
import yo.lib.mp.model.weather.cache.ForecastWeatherRecord
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Background weather sync on devices without WorkManager: started by the host, woken by the rain
 * check alarm. A check refreshes the selected location's current weather and forecast, redraws
 * the ongoing notification and, with the umbrella reminder on, warns once of each coming rain.
 */
class SyncController(private val app: Application) {
    companion object {
        const val RAIN_CHANNEL_ID = "rain"
        const val RAIN_NOTIFICATION_ID = 2
        /** How far ahead the umbrella reminder looks. */
        const val RAIN_WINDOW_MS = 12 * 60 * 60 * 1000L
        /** Rain less likely than this is not worth an umbrella. */
        const val RAIN_MIN_PROBABILITY = 0.5f
        private const val NOTIFIED_START_KEY = "rain_alarm_notified_start"

        /** The first interval overlapping the next [RAIN_WINDOW_MS] after [now] with likely rain (probability unknown or high enough). */
        @JvmStatic
        fun findRain(intervals: List<WeatherInterval>, now: Long): WeatherInterval? = intervals.firstOrNull {
            val p = it.getWeather().sky.precipitation
            it.getEnd() > now && it.getStart() < now + RAIN_WINDOW_MS && p.mode == "rain" &&
                (p.probability.isNaN() || p.probability >= RAIN_MIN_PROBABILITY)
        }
    }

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
        val locationId = OngoingNotificationService.resolveSelectedLocationId() ?: return
        val current = WeatherLoadTask(WeatherRequest(locationId, WeatherRequest.CURRENT))
        current.onFinishSignal.addOnce { updateNotification() }
        current.start()
        if (!NotificationOptions.isUmbrellaEnabled()) return
        val forecast = WeatherLoadTask(WeatherRequest(locationId, WeatherRequest.FORECAST))
        forecast.onFinishSignal.addOnce { onForecastLoaded(locationId, forecast) }
        forecast.start()
    }

    private fun updateNotification() {
        val intent = android.content.Intent(NotificationUpdater.ACTION_UPDATE).setPackage(app.packageName)
        if (app.packageManager.resolveService(intent, 0) != null) app.startService(intent)
    }

    private fun onForecastLoaded(locationId: String, task: WeatherLoadTask) {
        val record = task.record as? ForecastWeatherRecord ?: return
        val rain = findRain(record.intervals, System.currentTimeMillis()) ?: return
        // One warning per rain spell: a later check that finds the same interval stays quiet.
        if (Prefs.getLong(NOTIFIED_START_KEY) == rain.getStart()) return
        Prefs.putLong(NOTIFIED_START_KEY, rain.getStart())
        notifyRain(locationId, rain)
    }

    private fun notifyRain(locationId: String, rain: WeatherInterval) {
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(NotificationChannel(RAIN_CHANNEL_ID, RtlConfig.translate("Umbrella reminder"), NotificationManager.IMPORTANCE_DEFAULT))
        }
        val info = LocationInfoCollection.get(locationId)
        val format = SimpleDateFormat("HH:mm", Locale.getDefault())
        info?.timeZone?.let { format.timeZone = TimeZone.getTimeZone(it) }
        val start = format.format(maxOf(rain.getStart(), System.currentTimeMillis()))
        val text = listOfNotNull(info?.name, start, rain.getWeather().description).joinToString(", ")
        val notification = NotificationCompat.Builder(app, RAIN_CHANNEL_ID).setSmallIcon(app.applicationInfo.icon)
            .setContentTitle(RtlConfig.translate("Take an umbrella"))
            .setContentText(text)
            .setContentIntent(OngoingNotificationService.createLaunchIntent(app))
            .setAutoCancel(true)
            .build()
        manager.notify(RAIN_NOTIFICATION_ID, notification)
    }
}
