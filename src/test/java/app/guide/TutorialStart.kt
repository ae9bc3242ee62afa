package app.guide

import android.content.Intent
import android.os.Looper
import app.core.YoHost
import app.landscape.organizer.MainFragment
import device.DeviceFlags
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import stubserver.StubServers
import yo.activity.MainActivity
import yo.app.R
import yo.lib.mp.model.YoModel
import java.time.Duration

/** The start of the tutorial tests: the app as a returning user on a device opens it (home fixed). */
object TutorialStart {
    /** [intent] as Android hands it on: resolved against the manifest's intent filters to the activity that takes it. */
    fun delivered(intent: Intent): Intent {
        val info = checkNotNull(RuntimeEnvironment.getApplication().packageManager.resolveActivity(intent, 0)) { "no activity takes $intent" }
        return Intent(intent).setClassName(info.activityInfo.packageName, info.activityInfo.name)
    }

    fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 60000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
        check(condition()) { "timed out waiting for $what" }
    }

    /** [conditions] are set once the model and home are there, before the main screen is built. */
    fun startAsADevice(conditions: () -> Unit = {}): MainFragment {
        // Test runs skip the tutorial's atlas; these run as a device would.
        ShadowBuild.setFingerprint("device")
        DeviceFlags.isTestRun = false
        StubServers.startForApp(0)
        waitFor("the model") { YoHost.getInstance().isModelLoaded() }
        val locations = YoModel.locationManager
        locations.startIpLocationDetectTask()
        waitFor("the home location") { locations.ipLocationInfo != null }
        locations.setFixedHomeId(checkNotNull(locations.ipLocationInfo).locationId)
        locations.apply()
        conditions()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) as MainFragment
    }
}
