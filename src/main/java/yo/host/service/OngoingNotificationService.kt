package yo.host.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat

/** Shows the ongoing notification; in the foreground when the host allows it. */
class OngoingNotificationService : Service() {
    companion object {
        const val CHANNEL_ID = "ongoing"
        const val NOTIFICATION_ID = 1
        @JvmField
        var foregroundEnabled = false
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, applicationInfo.loadLabel(packageManager), NotificationManager.IMPORTANCE_LOW))
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID).setSmallIcon(applicationInfo.icon)
            .setContentTitle(applicationInfo.loadLabel(packageManager)).setOngoing(true).build()
        if (foregroundEnabled) startForeground(NOTIFICATION_ID, notification) else manager.notify(NOTIFICATION_ID, notification)
        return START_NOT_STICKY
    }
}
