package yo.activity

import android.os.Looper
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
    @Test
    fun theLauncherActivityShowsTheHomeLocationWithItsLandscape() {
        StubServers.startForApp(0)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) as MainFragment
        val deadline = System.currentTimeMillis() + 60000
        while (!fragment.isAppReady && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
        assertTrue(fragment.isAppReady)
        val app = fragment.getAppController()
        assertEquals(YoModel.locationManager.resolveId("#home"), app.getModel().location.resolvedId)
        assertNotNull(app.view.stageView.landscape.info)
    }
}
