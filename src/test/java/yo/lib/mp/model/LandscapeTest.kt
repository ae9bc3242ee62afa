/*
 * Checks the landscape model against the servers that ModelTestUtil.startServers starts. It
 * downloads a remote photo landscape's manifest and files into a temporary cache, writes a local
 * landscape's user state to a JSON file and reads it back, and counts down a trial by shifting the
 * clock. LandscapeInfoCollection, LandscapeServer.cacheRoot and the TimeUtil debug offset are
 * process-wide. Each test therefore clears or resets the state it relies on before using it.
 */
package yo.lib.mp.model

import android.graphics.BitmapFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestLoadTask
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.LandscapeTransform
import yo.lib.mp.model.landscape.LandscapeViewInfo
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class LandscapeTest {
    @Test
    fun serverLandscapeManifestAndFilesLoadIntoTheCache() {
        ModelTestUtil.startServers()
        // This must come after startServers, which sets cacheRoot to null. Only then do the
        // manifest and photo go into a fresh temporary directory for this test.
        LandscapeServer.cacheRoot = Files.createTempDirectory("landscapes").toString()
        LandscapeInfoCollection.clear()
        val url = LandscapeServer.resolvePhotoLandscapeUrl("2469")
        assertTrue(LandscapeInfo.isRemote(url))
        // The URL is passed with a trailing slash added, and parseShortId must still return the
        // short id the URL was built from.
        assertEquals("2469", LandscapeServer.parseShortId("$url/"))

        // run starts the task and idles the main looper until the task finishes, waiting at most
        // ten seconds.
        val task = ModelTestUtil.run(LandscapeManifestLoadTask(url))
        assertNull(task.error)
        val info = LandscapeInfoCollection.get(url)!!
        assertEquals("Lake at dawn", info.manifest.name)
        assertNotNull(info.defaultView.manifest.depthInfo)
        assertNotNull(info.defaultView.manifest.parallaxInfo)
        assertTrue(info.findViewById(LandscapeViewInfo.ID_NIGHT)!!.isNight)
        assertTrue(File(info.localPath, "manifest.json").isFile)

        val download = ModelTestUtil.run(LandscapeServer.createFileDownloadTask(url, "photo.jpg"))
        assertNull(download.error)
        val photo = File(info.localPath, "photo.jpg")
        // A decoded width of 64 shows that the downloaded bytes form a readable image, not just
        // that a file exists.
        assertEquals(64, BitmapFactory.decodeFile(photo.path).width)

        // For an id the server does not know, the task finishes with an error set rather than
        // throwing out of run.
        assertNotNull(ModelTestUtil.run(LandscapeManifestLoadTask(LandscapeServer.resolvePhotoLandscapeUrl("1"))).error)
    }

    @Test
    fun userStateOfLandscapesIsSavedAndReadBack() {
        LandscapeInfoCollection.clear()
        LandscapeInfoCollection.path = File.createTempFile("landscapes", ".json").path
        val info = LandscapeInfo("file:///sdcard/my landscape")
        // Orientation 2 gets a transform and orientation 1 is left unset. The read-back can then
        // check both a stored value and an absent one.
        info.getOrientationInfo(2).transform = LandscapeTransform(10f, -5f, 1.5f)
        info.isNotified = true
        // The steps run in this order: the info's apply, the collection's apply, flush, then clear
        // and read. Because clear drops the in-memory infos before read, the assertions below only
        // see what reached the file at path.
        info.apply()
        LandscapeInfoCollection.apply()
        LandscapeInfoCollection.flush()
        LandscapeInfoCollection.clear()
        LandscapeInfoCollection.read()
        val read = LandscapeInfoCollection.get("file:///sdcard/my landscape")!!
        assertEquals(LandscapeTransform(10f, -5f, 1.5f), read.getOrientationInfo(2).transform)
        assertNull(read.getOrientationInfo(1).transform)
        assertTrue(read.isNotified && LandscapeInfo.isLocal(read.id))
        // localPath drops the file URL's scheme and keeps the space in the name as it is.
        assertEquals("/sdcard/my landscape", read.localPath)
    }

    @Test
    fun landscapeTrialCountsDownWholeDays() {
        val info = LandscapeInfo(LandscapeServer.resolvePhotoLandscapeUrl("3101"))
        // The counter is 0 while no trialTimestamp has been set.
        assertEquals(0, info.trialDaysCounter)
        info.trialTimestamp = time.TimeUtil.now()
        try {
            // Starting the trial now gives 3. Shifting the clock by two days leaves 1, and by
            // three days leaves 0, so the counter counts down whole days.
            assertEquals(3, info.trialDaysCounter)
            time.TimeUtil.setDebugGmtOffset(2 * time.TimeUtil.DAY)
            assertEquals(1, info.trialDaysCounter)
            time.TimeUtil.setDebugGmtOffset(3 * time.TimeUtil.DAY)
            assertEquals(0, info.trialDaysCounter)
        } finally {
            // The debug offset is global, so it is reset here even if an assertion fails. Later
            // tests then run on the real clock.
            time.TimeUtil.setDebugGmtOffset(0)
        }
    }
}
