package schedule

import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent

/**
 * On devices without WorkManager, wakes the app every half hour through AlarmManager to run the
 * background weather check (the rain-check receiver).
 */
class AlarmScheduler(private val app: Application) {
    companion object {
        const val RECEIVER = "yo.notification.rain.CheckAlarmReceiver"
        const val INTERVAL_MS = AlarmManager.INTERVAL_HALF_HOUR
    }

    var isStarted = false
        private set

    fun start() {
        isStarted = true
        val manager = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager? ?: return
        val intent = Intent().setComponent(ComponentName(app.packageName, RECEIVER))
        val pending = PendingIntent.getBroadcast(app, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        manager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + INTERVAL_MS, INTERVAL_MS, pending)
    }
}
