/*
 * Runs a periodic WorkManager job that wakes two broadcast receivers of this package, the
 * background refresher's and the rain check's. schedule registers the job under a unique name
 * every 30 minutes while a network is connected. Each run only sends the broadcasts and reports
 * success.
 */
package yo.notification.rain

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import refresh.BackgroundRefresher

/**
 * The background weather check on devices with WorkManager: every half hour, with a network, it
 * wakes the temperature-leap and rain-check receivers the alarms wake elsewhere.
 */
class WeatherUpdateWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val context = applicationContext
        // The broadcasts name an explicit component in the app's own package, so each reaches only
        // that receiver.
        context.sendBroadcast(Intent().setComponent(ComponentName(context.packageName, BackgroundRefresher.RECEIVER)))
        context.sendBroadcast(Intent().setComponent(ComponentName(context.packageName, RECEIVER)))
        // Success is reported once both broadcasts are sent; the receivers' own work is not
        // awaited.
        return Result.success()
    }

    companion object {
        const val WORK_NAME = "weather_update"
        const val RECEIVER = "yo.notification.rain.CheckAlarmReceiver"

        @JvmStatic
        fun schedule(context: Context) {
            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            // 30 minutes between runs, and only with a connected network because of the
            // constraint.
            val request = PeriodicWorkRequest.Builder(WeatherUpdateWorker::class.java, 30, TimeUnit.MINUTES)
                .setConstraints(constraints).build()
            // KEEP leaves an already scheduled job with this name untouched, so calling schedule
            // repeatedly neither restarts nor duplicates it.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }
}
