/*
 * Checks LocationLandscapeUtil's notification bookkeeping for location 2643743. Only landscapes
 * not yet marked notified are offered, a null location is offered none, and marking all clears the
 * offer. Each util call runs on a separate thread through offMain.
 */
package yo.lib.mp.model

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationInfoDownloadTask
import yo.lib.mp.model.location.ServerLocationInfoRequest

@RunWith(RobolectricTestRunner::class)
class NewLandscapesTest {
    /**
     * Runs f on a new thread and joins it. runCatching carries any exception back so it is
     * rethrown on the test thread.
     */
    private fun <T> offMain(f: () -> T): T {
        var result: Result<T>? = null
        Thread { result = runCatching(f) }.apply { start(); join() }
        return result!!.getOrThrow()
    }

    @Test
    fun onlyLandscapesNotYetNotifiedAreOfferedAndMarkingNotifiesThemAll() {
        ModelTestUtil.startServers()
        LocationInfoCollection.clear()
        LandscapeInfoCollection.clear()
        ModelTestUtil.run(LocationInfoDownloadTask(ServerLocationInfoRequest("2643743")))
        val lake = LandscapeInfo(LandscapeServer.resolvePhotoLandscapeUrl("2469")).also { it.apply() }
        // 3101 is already marked notified, so 2469 is the only landscape expected.
        LandscapeInfo(LandscapeServer.resolvePhotoLandscapeUrl("3101")).also { it.isNotified = true; it.apply() }

        assertArrayEquals(arrayOf("2469"), offMain { LocationLandscapeUtil.findLandscapesToNotifyAbout("2643743") })
        assertArrayEquals(emptyArray<String>(), offMain { LocationLandscapeUtil.findLandscapesToNotifyAbout(null) })
        offMain { LocationLandscapeUtil.markAllLandscapesNotified("2643743") }
        // markAllLandscapesNotified updates this same LandscapeInfo object.
        assertTrue(lake.isNotified)
        assertArrayEquals(emptyArray<String>(), offMain { LocationLandscapeUtil.findLandscapesToNotifyAbout("2643743") })
    }
}
