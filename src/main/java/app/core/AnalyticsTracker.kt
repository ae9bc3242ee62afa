/*
 * Forwards analytics events, screen views and user properties to Firebase Analytics, and logs each
 * event name locally first. The FirebaseAnalytics instance is created lazily on first use from the
 * platform context, so building the tracker touches nothing. logScreen builds its parameters and
 * sends them through logEvent.
 */
package app.core

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import platform.Logger
import platform.Platform as RsSystemContext
import reporting.AnalyticsService
import java.util.LinkedHashMap

@SuppressLint("MissingPermission")
class AnalyticsTracker : AnalyticsService {
    /**
     * Kotlin's lazy is synchronized by default, so concurrent first calls share one instance.
     */
    private val firebaseAnalyticsLazy = lazy { FirebaseAnalytics.getInstance(RsSystemContext.geti().context) }

    private val firebaseAnalytics: FirebaseAnalytics
        get() = firebaseAnalyticsLazy.value

    override fun logEvent(name: String, extra: Map<String, String>?) {
        Logger.log("RsFirebaseAnalytics", name)
        // A null map sends the event with no bundle at all, not with an empty one.
        var bundle: Bundle? = null
        if (extra != null) {
            bundle = Bundle()
            for (entry in extra.entries) {
                bundle.putString(entry.key, entry.value)
            }
        }
        firebaseAnalytics.logEvent(name, bundle)
    }

    override fun logScreen(activity: Activity, screenId: String?) {
        val extra: MutableMap<String, String> = LinkedHashMap()
        screenId?.let {
            extra["firebase_screen_id"] = it
        }
        // The map is never null here, so a null screenId still sends an empty bundle rather than
        // none.
        logEvent("screen_view", extra)
    }

    override fun setUserProperty(userProperty: String, value: String?) {
        firebaseAnalytics.setUserProperty(userProperty, value)
    }
}
