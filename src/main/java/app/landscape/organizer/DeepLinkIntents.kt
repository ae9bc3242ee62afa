package app.landscape.organizer

import android.content.Intent

/** Intents that come from a notification tap (they carry the notification's type or landscape). */
object DeepLinkIntents {
    @JvmStatic
    fun matches(intent: Intent): Boolean = intent.hasExtra(NotificationKeys.TYPE) || intent.hasExtra("landscape") || intent.hasExtra("url")
}
