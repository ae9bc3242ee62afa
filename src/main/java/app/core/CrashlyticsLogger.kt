/*
 * Adapts the app's crash-logging interface to Firebase Crashlytics. Breadcrumb messages, typed
 * custom keys and non-fatal exceptions go straight to the shared Crashlytics instance. Each call
 * fetches that instance again, and the class keeps no state.
 */
package app.core

import com.google.firebase.crashlytics.FirebaseCrashlytics
import reporting.CrashLogger

class CrashlyticsLogger : CrashLogger {
    override fun log(message: String) {
        FirebaseCrashlytics.getInstance().log(message)
    }

    override fun setLong(key: String, value: Long) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value)
    }

    override fun setBoolean(key: String, value: Boolean) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value)
    }

    override fun setInt(key: String, value: Int) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value)
    }

    override fun setFloat(key: String, value: Float) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value)
    }

    override fun setString(key: String, value: String?) {
        // A null value is recorded as the text "null", because the custom key needs a non-null
        // value.
        FirebaseCrashlytics.getInstance().setCustomKey(key, value ?: "null")
    }

    override fun recordException(exception: Throwable) {
        FirebaseCrashlytics.getInstance().recordException(exception)
    }
}
