package yo.activity

import android.os.Looper
import app.core.YoHost
import app.landscape.organizer.MainFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.StubServers
import yo.app.R
import yo.lib.mp.model.YoModel
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    private fun idleUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 60000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }

    @Test
    fun theLauncherActivityShowsTheHomeLocationWithItsLandscape() {
        StubServers.startForApp(0)
        // The host is made once a process and other tests may have moved its selection: back home.
        idleUntil { YoHost.getInstance().isModelLoaded }
        YoModel.locationManager.selectLocation("#home", true)
        YoModel.locationManager.apply()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) as MainFragment
        idleUntil { fragment.isAppReady }
        assertTrue(fragment.isAppReady)
        val app = fragment.getAppController()
        val home = YoModel.locationManager.resolveId("#home")
        assertNotNull(home)
        assertEquals(home, app.getModel().location.resolvedId)
        assertNotNull(app.view.stageView.landscape.info)
    }
}
