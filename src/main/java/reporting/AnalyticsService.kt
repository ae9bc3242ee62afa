package reporting

import android.app.Activity

/** Where analytics events go (the analytics service). */
interface AnalyticsService {
    fun logEvent(name: String, extra: Map<String, String>?)
    fun logScreen(activity: Activity, screenId: String?)
    fun setUserProperty(userProperty: String, value: String?)
}
