package common

import android.app.Activity
import android.util.Log
import reporting.AnalyticsService

/** Analytics events; sent to the service the host passes to [init], logged until then. */
object Analytics {
    private var service: AnalyticsService? = null

    @JvmStatic
    val instance: Analytics
        get() = this

    @JvmStatic
    fun init(s: AnalyticsService?) {
        service = s
    }

    @JvmStatic
    @JvmOverloads
    fun logEvent(name: String, params: Map<String, String>? = null) {
        val s = service
        if (s == null) Log.d("Analytics", "$name $params") else s.logEvent(name, params)
    }

    @JvmStatic
    fun setUserProperty(name: String, value: String?) {
        service?.setUserProperty(name, value)
    }

    /** The screen the user is on (null: back on the activity's own screen), logged as a screen view. */
    @JvmStatic
    fun setCurrentScreen(activity: Activity, name: String?) = logEvent("screen_view", mapOf("screen_name" to (name ?: activity.javaClass.simpleName)))
}
