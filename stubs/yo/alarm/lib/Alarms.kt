// Stand-in for the in-app alarm clock library (not part of this source): it keeps the host's hooks
// and rings no alarms itself.
package yo.alarm.lib

import framework.AlarmCallback

object AlarmService {
    @JvmField
    var debug = false
    @JvmField
    var alarmCallback: AlarmCallback? = null
}

fun interface AnalyticsCallback {
    fun onEvent(category: String, action: String, text: String?)
}

object AlarmStateManager {
    @JvmField
    var debug = false
    @JvmField
    var alarmCallback: AlarmCallback? = null
    @JvmField
    var analyticsCallback: AnalyticsCallback? = null
}
