package yo.host

import android.os.Looper
import app.core.YoHost
import app.guide.TutorialStart
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubserver.StubServers
import time.TimeUtil
import yo.lib.mp.model.landscape.LandscapeServer
import java.time.Duration

/** In a JVM of its own: no screen left by another test shows the random landscape at its switch. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestYoWindowApplication::class)
class RandomLandscapeSwitchTest {
    @Test
    fun aLandscapeFirstSeenOnALaterDayIsShownForThatDay() {
        StubServers.startForApp(0)
        TutorialStart.waitFor("the model") { YoHost.getInstance().isModelLoaded }
        val scheduler = YoHost.getInstance().landscapeManager.randomController
        scheduler.resolveCurrentId()
        val next = LandscapeServer.resolvePhotoLandscapeUrl("2470")
        scheduler.onLandscapeDownloaded(next)
        // the day ends while the app runs: the downloaded landscape takes the place, unseen yet
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(25))
        assertEquals(next, scheduler.currentId)
        scheduler.onLandscapeDownloaded(LandscapeServer.resolvePhotoLandscapeUrl("2471"))
        // the user opens the app three days later
        TimeUtil.setDebugGmtOffset(3 * TimeUtil.DAY)
        try {
            assertEquals(next, scheduler.resolveCurrentId())
        } finally {
            TimeUtil.setDebugGmtOffset(0)
        }
    }
}
