package app.landscape.organizer

import android.content.Intent
import common.Analytics

/** Counts how the app is opened: each launch intent's action goes to analytics once the app is ready. */
class IntentTracker(private val fragment: MainFragment) {
    private val pending = ArrayList<String>()
    private var ready = false

    fun track(intent: Intent) {
        val action = intent.action ?: return
        if (ready) log(action) else pending.add(action)
    }

    fun onAppReady() {
        ready = true
        pending.forEach { log(it) }
        pending.clear()
    }

    private fun log(action: String) = Analytics.logEvent("launch_intent", mapOf("action" to action))

    fun dispose() {
        pending.clear()
    }
}
