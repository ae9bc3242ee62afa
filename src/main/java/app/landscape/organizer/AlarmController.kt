package app.landscape.organizer

import alarm.AlarmEvent
import android.content.Intent

/**
 * The ringing in-app alarm over the main screen: it starts with the alarm, back dismisses it and
 * takes the activity out of alarm mode.
 */
class AlarmController(private val fragment: MainFragment) {
    var ringingAlarm: AlarmEvent? = null
        private set

    fun onAlarmStarted(e: AlarmEvent) {
        ringingAlarm = e
    }

    /** The alarm-triggered intent carries the alarm id as "alarm_id". */
    fun handleIntent(intent: Intent) {
        onAlarmStarted(AlarmEvent(intent.getLongExtra("alarm_id", -1L)))
    }

    fun onBackPressed(): Boolean {
        if (ringingAlarm == null) return false
        dismiss()
        return true
    }

    fun onPause() {}

    /** Leaving the screen dismisses the alarm. */
    fun onStop() {
        if (ringingAlarm != null) dismiss()
    }

    private fun dismiss() {
        ringingAlarm = null
        val activity = fragment.getMainActivity()
        if (activity.isAlarmMode()) activity.stopAlarmMode()
    }

    fun dispose() {
        ringingAlarm = null
    }
}
