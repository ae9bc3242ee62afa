package app.guide

import android.os.Looper
import app.core.YoHost
import app.landscape.HudTestUtil
import app.landscape.organizer.MainFragment
import device.DeviceFlags
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import settings.Prefs
import stubserver.StubServers
import yo.activity.MainActivity
import yo.app.R
import yo.host.TestYoWindowApplication
import yo.lib.mp.model.YoModel
import java.time.Duration

/** The inspector tutorial from the app's start: a tap on the temperature it points at ends it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestYoWindowApplication::class)
class InspectorTutorialTest {
    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 60000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
        check(condition()) { "timed out waiting for $what" }
    }

    @Test
    fun aTapOnTheTemperatureEndsTheInspectorTutorial() {
        // Test runs skip the tutorial's atlas; this one runs as a device would.
        ShadowBuild.setFingerprint("device")
        DeviceFlags.isTestRun = false
        StubServers.startForApp(0)
        waitFor("the model") { YoHost.getInstance().isModelLoaded() }
        val locations = YoModel.locationManager
        locations.startIpLocationDetectTask()
        waitFor("the home location") { locations.ipLocationInfo != null }
        locations.setFixedHomeId(checkNotNull(locations.ipLocationInfo).locationId)
        locations.apply()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) as MainFragment
        Prefs.setLaunchCount(4)
        Prefs.setTutorialComplete(true)
        waitFor("the first guide") { fragment.getAppController().view.hasHud() && fragment.navigationController.currentGuide != null }
        assertTrue(fragment.navigationController.currentGuide is GuideController.InspectorGuide)
        // The guide shows its tutorial 5 s after it starts; a tap on the temperature ends it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        HudTestUtil.tap(fragment.getAppController().view.hud.inspectorFolderController.getTemperatureIndicator())
        waitFor("the tutorial's end") { Prefs.isInspectorTutorialSeen() && fragment.navigationController.currentGuide == null }
    }
}
