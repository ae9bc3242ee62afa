package yo.activity

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import app.landscape.organizer.MainFragment
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventSignal
import yo.app.R

/**
 * The launcher activity: hosts the main screen fragment and hands it the activity's back, intent,
 * resume and focus calls (results reach the fragment through its fragment manager, the store update
 * flow's through the activity). In alarm mode it shows over the lock screen and keeps the screen on.
 */
class MainActivity : AppCompatActivity() {
    /** Fired when the launcher opens the app again while it is running: back to the home view. */
    @JvmField
    val onReset = EventSignal<Event>()
    @JvmField
    val onConfigurationChanged = EventSignal<Configuration>()
    private var activityStopped = true
    private var alarmMode = false

    private val fragment: MainFragment?
        get() = supportFragmentManager.findFragmentById(R.id.main_fragment_container) as MainFragment?

    fun isActivityStopped() = activityStopped

    fun isAlarmMode() = alarmMode

    fun startAlarmMode() {
        alarmMode = true
        window.addFlags(ALARM_FLAGS)
    }

    fun stopAlarmMode() {
        alarmMode = false
        window.clearFlags(ALARM_FLAGS)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { id = R.id.main_fragment_container })
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.main_fragment_container, MainFragment()).commitNow()
        }
    }

    override fun onStart() {
        activityStopped = false
        super.onStart()
    }

    override fun onStop() {
        activityStopped = true
        super.onStop()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (Intent.ACTION_MAIN == intent.action && intent.hasCategory(Intent.CATEGORY_LAUNCHER)) onReset.dispatch(Event())
        fragment?.onNewIntent(intent)
    }

    /** The store's update flow is started from the activity, so its answer (code 18) comes here. */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 18) fragment?.onActivityResult(requestCode, resultCode, data)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (fragment?.onBackPressed() == true) return
        @Suppress("DEPRECATION")
        super.onBackPressed()
    }

    override fun onPostResume() {
        super.onPostResume()
        fragment?.onPostResume()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        fragment?.onWindowFocusChanged(hasFocus)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        onConfigurationChanged.dispatch(newConfig)
    }

    private companion object {
        @Suppress("DEPRECATION")
        const val ALARM_FLAGS = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
    }
}
