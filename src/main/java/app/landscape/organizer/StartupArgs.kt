package app.landscape.organizer

import android.content.Intent

/** Whether the app was launched to show something given (a date, time or location), not just opened. */
object StartupArgs {
    @JvmStatic
    fun hasArgs(intent: Intent?): Boolean {
        if (intent == null) return false
        return intent.data != null || AppReadyInput.KEYS.any { intent.hasExtra(it) }
    }
}
