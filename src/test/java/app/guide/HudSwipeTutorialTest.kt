package app.guide

import android.os.Looper
import app.core.YoHost
import app.landscape.HudTestUtil
import app.landscape.organizer.MainFragment
import device.DeviceFlags
import org.junit.Assert.assertNull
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

/** The HUD swipe tutorial from the app's start: the first close of the HUD starts it, opening the HUD again ends it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestYoWindowApplication::class)
class HudSwipeTutorialTest {
    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 60000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
        check(condition()) { "timed out waiting for $what" }
    }

    @Test
    fun theFirstCloseOfTheHudStartsTheTutorialAndOpeningItEndsIt() {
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
        waitFor("the HUD") { fragment.isAppReady && fragment.getAppController().view.hasHud() }
        val hud = fragment.getAppController().view.hud.hud
        HudTestUtil.tap(hud)
        waitFor("the HUD swipe guide") { !hud.isOpen && fragment.navigationController.currentGuide is LandscapeGuide }
        // The guide shows its tutorial 5 s after it starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        HudTestUtil.tap(hud)
        waitFor("the tutorial's end") { Prefs.isLandscapeTutorialSeen() }
        assertTrue(hud.isOpen)
        assertNull(fragment.navigationController.currentGuide)
    }
}
