/*
 * Checks random landscape scheduling under the test application. A scheduled download is run by
 * the test WorkManager once its constraints are marked met. It leaves a next landscape id from the
 * landscape server with its manifest cached, and that id becomes current after a day. A home set
 * to the random landscape starts with the current landscape and exactly one queued download. Waits
 * go through TutorialStart.waitFor.
 */
package yo.host

import app.guide.TutorialStart
import android.os.Looper
import app.core.YoHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import org.robolectric.Shadows.shadowOf
import stubserver.StubServers
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.location.LocationInfoCollection
import java.io.File
import java.time.Duration
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = TestYoWindowApplication::class)
class DownloadRandomLandscapeWorkerTest {
    /**
     * The label is passed to waitFor along with the condition.
     */
    private fun waitUntil(condition: () -> Boolean) = TutorialStart.waitFor("the condition", condition)

    @Test
    fun aScheduledDownloadFetchesAnotherLandscapeFromTheServerAndOffersItAsNext() {
        StubServers.startForApp(0)
        waitUntil { YoHost.getInstance().isModelLoaded }
        val scheduler = YoHost.getInstance().landscapeManager.randomController
        // The test expects this to enqueue unique work named "random_landscape_download"; single()
        // fails if there is none or more than one.
        scheduler.scheduleDownload(0)
        // The test WorkManager runs the work once its network constraint is met, as a device would.
        val context = RuntimeEnvironment.getApplication()
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("random_landscape_download").get().single()
        // The test driver is non-null only when WorkManager was set up for tests, which !! assumes
        // here.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(work.id)
        waitUntil { scheduler.nextId != null }
        val next = scheduler.nextId!!
        // next is the assertion message, so a failure prints the id that was rejected.
        assertTrue(next, LandscapeServer.isLandscapeUrl(next))
        assertNotEquals(scheduler.currentId, next)
        val shortId = LandscapeServer.parseShortId(next)
        // A manifest.json in the cache path for the short id shows that the download was unpacked.
        assertTrue(File(LandscapeServer.resolveCachePath(shortId), "manifest.json").exists())

        // the landscape of the day is shown (as the app resolves it); when its day ends the downloaded one takes its place
        val current = scheduler.currentId
        assertEquals(current, scheduler.resolveCurrentId())
        // 25 hours is more than a day, so the day boundary passes whatever the starting time of
        // day.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(25))
        assertEquals(next, scheduler.currentId)
        // The replaced landscape is kept in the history.
        assertTrue(scheduler.history.contains(current))
    }

    @Test
    fun aHomeWhoseLandscapeIsRandomStartsWithTheLandscapeOfTheDayAndAsksForTheNext() {
        // The block sets the fixed home's landscape to "#random" and applies the change.
        val fragment = TutorialStart.startAsADevice {
            val home = LocationInfoCollection.get(YoModel.locationManager.fixedHomeId)!!
            home.setLandscapeId("#random")
            home.apply()
        }
        val scheduler = YoHost.getInstance().landscapeManager.randomController
        // The wait ends once the landscape on the stage is the scheduler's current one.
        waitUntil { fragment.isAppReady && fragment.getAppController().view.stageView.landscape?.info?.id == scheduler.currentId }
        val work = WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork("random_landscape_download").get()
        // Exactly one work entry exists under the unique name, which shows the next download was
        // requested once.
        assertEquals(1, work.size)
    }
}
