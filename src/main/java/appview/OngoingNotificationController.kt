package appview

import android.content.Intent
import androidx.fragment.app.Fragment
import notification.NotificationUpdater
import options.NotificationOptions

/** Once the main screen is ready, puts up the ongoing notification when the user has it on. */
class OngoingNotificationController(private val fragment: Fragment) {
    var isStarted = false
        private set

    fun start() {
        isStarted = true
        if (!NotificationOptions.isOngoingEnabled()) return
        val context = fragment.requireContext()
        val intent = Intent(NotificationUpdater.ACTION_UPDATE).setPackage(context.packageName)
        if (context.packageManager.resolveService(intent, 0) != null) context.startService(intent)
    }

    fun dispose() {
        isStarted = false
    }
}
