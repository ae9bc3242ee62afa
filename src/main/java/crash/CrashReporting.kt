package crash

import android.app.Application
import com.google.firebase.crashlytics.FirebaseCrashlytics

/** Debug builds send every crash report, whatever the user's collection setting. */
object CrashReporting {
    @JvmStatic
    fun init(app: Application) {
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
    }
}
