package yo.host.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import aspects.AspectStore
import options.NotificationOptions
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherRequest
import yo.lib.mp.model.weather.cache.CurrentWeatherRecord

/**
 * Shows the ongoing notification: the selected location with its current temperature from the
 * weather cache; in the foreground when the host allows it. With notifications switched off in
 * the settings it takes the notification away. A tap opens the app.
 */
class OngoingNotificationService : Service() {
    companion object {
        const val CHANNEL_ID = "ongoing"
        const val NOTIFICATION_ID = 1
        @JvmField
        var foregroundEnabled = false

        /** The selected location's id ("#home" resolved), or null while no home is known. */
        @JvmStatic
        fun resolveSelectedLocationId(): String? {
            val manager = YoModel.locationManager
            return manager.resolveId(manager.selectedId)
        }

        /** The loaded current weather of a location from the cache, or null. */
        @JvmStatic
        fun findCurrentWeather(locationId: String): MomentWeather? {
            val record = WeatherManager.getCache().getRecord(WeatherRequest(locationId, WeatherRequest.CURRENT), false)
            return (record as? CurrentWeatherRecord)?.takeIf { it.isWeatherLoaded }?.weather
        }

        /** Opens the app (its launcher activity) from a notification. */
        @JvmStatic
        fun createLaunchIntent(context: Context): PendingIntent? {
            val intent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return null
            return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (!NotificationOptions.isOngoingEnabled()) {
            if (foregroundEnabled) stopForeground(true)
            manager.cancel(NOTIFICATION_ID)
            stopSelf(startId)
            return START_NOT_STICKY
        }
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, applicationInfo.loadLabel(packageManager), NotificationManager.IMPORTANCE_LOW))
        }
        val locationId = resolveSelectedLocationId()
        val name = locationId?.let { LocationInfoCollection.get(it)?.name }
        val weather = locationId?.let { findCurrentWeather(it) }
        val temperature = weather?.takeIf { it.have && it.temperature.isProvided() }
            ?.let { AspectStore.format("temperature", it.temperature.value, true) }
        val builder = NotificationCompat.Builder(this, CHANNEL_ID).setSmallIcon(applicationInfo.icon)
            .setContentTitle(if (temperature != null) "$temperature  ${name ?: ""}".trim() else name ?: applicationInfo.loadLabel(packageManager))
            .setContentText(weather?.description)
            .setContentIntent(createLaunchIntent(this))
            .setVisibility(if (NotificationOptions.isShowOnLockScreen()) NotificationCompat.VISIBILITY_PUBLIC else NotificationCompat.VISIBILITY_SECRET)
            .setOngoing(true)
        val notification = builder.build()
        if (foregroundEnabled) startForeground(NOTIFICATION_ID, notification) else manager.notify(NOTIFICATION_ID, notification)
        return START_NOT_STICKY
    }
}
