package framework

import m6.Action

/** Runs an alarm's action once the host is ready for it. */
fun interface AlarmCallback {
    fun onAlarm(action: Action)
}
