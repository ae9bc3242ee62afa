// Stand-in for the desk-clock alarm initialiser (a separate alarm clock module, not part of this
// source): it keeps the host's hook and has no alarms to restore.
package com.android.deskclock

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import framework.AlarmCallback

class AlarmInitReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {}

    companion object {
        @JvmField
        var alarmCallback: AlarmCallback? = null

        @JvmStatic
        fun init(activity: Activity) {}
    }
}
