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
import rs.lib.mp.pixi.Point
import rs.lib.mp.pixi.RsMotionEvent
import settings.Prefs
import stubserver.StubServers
import yo.activity.MainActivity
import yo.app.R
import yo.host.TestYoWindowApplication
import yo.lib.mp.model.YoModel
import java.time.Duration

/** The HUD swipe tutorial from the app's start: the first close of the HUD starts it. */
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
    fun theFirstCloseOfTheHudStartsTheTutorial() {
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
        // The start's own guide (the inspector tutorial) is on when the user closes the HUD.
        waitFor("the first guide") { fragment.getAppController().view.hasHud() && fragment.navigationController.currentGuide != null }
        val hud = fragment.getAppController().view.hud.hud
        val stage = hud.requireStage()
        val screen = fragment.getAppController().view.hud
        val shown = screen.children.size
        // The user drags the HUD up, closing it.
        val p = hud.localToGlobal(Point(hud.width / 2, hud.height / 2), Point())
        HudTestUtil.touch(stage, RsMotionEvent.ACTION_DOWN, p.x, p.y)
        for (i in 1..5) HudTestUtil.touch(stage, RsMotionEvent.ACTION_MOVE, p.x, p.y - hud.height * 0.12f * i)
        HudTestUtil.touch(stage, RsMotionEvent.ACTION_UP, p.x, p.y - hud.height * 0.6f)
        waitFor("the HUD swipe guide") { !hud.isOpen && fragment.navigationController.currentGuide is LandscapeGuide }
        // The guide shows its tutorial (finger, hint and close button over the HUD) 5 s after it starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertTrue(screen.children.size > shown)
        assertTrue(fragment.navigationController.currentGuide is LandscapeGuide)
    }
}
