package app.landscape.organizer

import android.content.Intent
import app.core2.App
import yo.host.ui.options.DebugSettingsActivity

/** The debug tools of debug builds: the "Debug" settings screen, opened over the app. */
class DebugMenuController(private val app: App) {
    fun open() {
        val activity = app.activity
        activity.startActivity(Intent(activity, DebugSettingsActivity::class.java))
    }
}
