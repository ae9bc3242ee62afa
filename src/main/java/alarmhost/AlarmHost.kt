package alarmhost

import alarm.AlarmEvent
import rs.lib.mp.event.EventSignal

/** Where the alarm clock reports a ringing alarm, and learns whether the app's screen is up to show it. */
class AlarmHost {
    companion object {
        @JvmField
        val instance = AlarmHost()
    }

    @JvmField
    val onAlarm = EventSignal<AlarmEvent>()
    @JvmField
    var isUiActive = false
}
