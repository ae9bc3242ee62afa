/*
 * Starts MainActivity with no fixed home and a stub server, marks the fifth launch with the
 * tutorial done, and pumps the looper until the app is ready. The current guide must then be an
 * InitialLocationSearchGuide that is still running after 6 s. Fixing the home must finish it
 * without cancelling it and leave no current guide.
 */
package app.guide

import android.os.Looper
import app.landscape.organizer.MainFragment
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import settings.Prefs
import stubserver.StubServers
import yo.activity.MainActivity
import yo.app.R
import yo.lib.mp.model.YoModel
import java.time.Duration
import org.robolectric.annotation.Config
import yo.host.TestYoWindowApplication

@RunWith(RobolectricTestRunner::class)
@Config(application = TestYoWindowApplication::class)
class GuideFromStartTest {
    @Test
    fun aLaterLaunchWithoutAChosenHomeSearchesForOneUntilItIsChosen() {
        val manager = YoModel.locationManager
        manager.setFixedHomeId(null)
        StubServers.startForApp(0)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) as MainFragment
        // Set once the host has started (a fresh store is its first start): the fifth launch,
        // the time-swipe tutorial already done.
        Prefs.setLaunchCount(4)
        Prefs.setTutorialComplete(true)
        // Waits up to 60 s of real time, advancing looper time 50 ms per turn with short real
        // sleeps in between.
        val deadline = System.currentTimeMillis() + 60000
        while (!fragment.isAppReady && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
        assertTrue(fragment.isAppReady)
        // The cast fails the test if another guide, or none, is current.
        val search = fragment.guideController.currentGuide as InitialLocationSearchGuide
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertTrue(search.isRunning)

        manager.setFixedHomeId(manager.resolveHomeId())
        manager.apply()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(search.isFinished && !search.isCancelled)
        assertNull(fragment.guideController.currentGuide)
        // Clears the fixed home again and stops the stub servers, undoing this test's setup.
        manager.setFixedHomeId(null)
        StubServers.stop()
    }
}
