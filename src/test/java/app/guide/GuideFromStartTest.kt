package app.guide

import android.os.Looper
import app.landscape.organizer.MainFragment
import org.junit.Assert.assertEquals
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

@RunWith(RobolectricTestRunner::class)
class GuideFromStartTest {
    @Test
    fun aLaterLaunchStartsTheFirstOnboardingStepOnceTheAppIsReady() {
        StubServers.startForApp(0)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) as MainFragment
        // Not the first run: the launch the app is getting ready for is the fifth.
        Prefs.setLaunchCount(4)
        val deadline = System.currentTimeMillis() + 60000
        while (!fragment.isAppReady && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
        assertTrue(fragment.isAppReady)
        // Without a home the user chose, the home search comes first; with one, the time-swipe tutorial.
        val expected = if (YoModel.locationManager.fixedHomeId == null) InitialLocationSearchGuide::class.java else SwipeTutorial::class.java
        val guide = fragment.navigationController.currentGuide
        assertEquals(expected, guide?.javaClass)
        // It keeps running past the 5 s a guide may wait before it shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertTrue(guide!!.isRunning)
        StubServers.stop()
    }
}
