package app.core

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Tells the host when the app's activities start, stop, pause and resume. A stop that leaves no
 * activity started, and is not a configuration change, is the app going to the background.
 */
class ActivityTracker : Application.ActivityLifecycleCallbacks {
    private var startedCount = 0

    override fun onActivityStarted(activity: Activity) {
        startedCount++
        YoHost.getInstance().onActivityStarted()
    }

    override fun onActivityStopped(activity: Activity) {
        startedCount--
        YoHost.getInstance().onActivityStopped(startedCount == 0 && !activity.isChangingConfigurations)
    }

    override fun onActivityResumed(activity: Activity) = YoHost.getInstance().markResumed()

    override fun onActivityPaused(activity: Activity) = YoHost.getInstance().markPaused()

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
