package app.core2

import android.os.Looper
import app.landscape.organizer.AppViewController
import app.landscape.organizer.MainFragment
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import stubserver.StubServers
import yo.activity.MainActivity
import yo.app.R
import yo.host.TestYoWindowApplication
import java.time.Duration

/** The app's reset-to-live timer, from the app's start: a moment moved off live goes back to live 60 s after the app is left. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestYoWindowApplication::class)
class ResetTimersTest {
    private fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 60000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
        assertTrue(condition())
    }

    private fun start(): Pair<ActivityController<MainActivity>, AppViewController> {
        StubServers.startForApp(0)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val fragment = controller.get().supportFragmentManager.findFragmentById(R.id.main_fragment_container) as MainFragment
        waitUntil { fragment.isAppReady }
        return controller to fragment.getAppController()
    }

    /** The user leaves the app (pause) and stays away 61 s. */
    private fun awayFor61s(controller: ActivityController<MainActivity>) {
        controller.pause()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
    }

    @Test
    fun aMomentMovedOffLiveReturnsToLive60sAfterTheAppIsLeft() {
        val (controller, app) = start()
        val moment = app.getModel().locationModel.moment
        app.threadController.post { moment.setLocalTime(moment.getLocalTimeMs() + 3 * 3600000L); moment.apply() }
        waitUntil { !moment.isLive() }
        awayFor61s(controller)
        waitUntil { moment.isLive() }
    }
}
