/*
 * Checks LandscapeShowcaseRepository in two steps. First, a group with server landscapes and a
 * local notified flag is written with writeAsync and flush. Then a second repository reads it in
 * the background and fires onReadShowcaseFinished, which the test waits for by idling the main
 * looper for up to five seconds. A corrupt file must still finish the read and leave the model
 * marked loaded.
 */
package yo.lib.mp.model

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.event.EventListener
import yo.lib.mp.model.landscape.showcase.GroupModel
import yo.lib.mp.model.landscape.showcase.LandscapeShowcaseRepository
import yo.lib.mp.model.landscape.showcase.ServerGroupModel
import yo.lib.mp.model.landscape.showcase.ShowcaseLandscapeModel
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShowcaseTest {
    @Test
    fun groupsAndWhatTheUserWasToldAreSavedAndReadInTheBackground() {
        val path = File.createTempFile("showcase", ".json").path
        val repo = LandscapeShowcaseRepository().also { it.path = path }
        val group = GroupModel()
        // Group 7 holds one landscape, 2469. groupId is also set, so both the server model and the
        // group's own id are checked after reading.
        group.serverModel = ServerGroupModel(7, "Lakes", listOf(ShowcaseLandscapeModel(2469)))
        group.groupId = 7
        group.localModel.isNotified = true
        repo.getShowcaseModel().groups.add(group)
        repo.writeAsync()
        // flush comes after writeAsync so the file is written before the second repository reads
        // it.
        repo.flush()

        val again = LandscapeShowcaseRepository().also { it.path = path }
        var finished = false
        again.onReadShowcaseFinished.add(EventListener { finished = true })
        // The read finishes off the test thread. The loop below idles the main looper so the
        // finish listener can run.
        again.readShowcaseDatabase()
        val end = System.currentTimeMillis() + 5000
        while (!finished && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue(finished && again.getShowcaseModel().isLoaded())
        val read = again.getShowcaseModel().groups.single()
        assertEquals(2469, read.serverModel.landscapes.single().id)
        // groupId comes back as the Long 7L.
        assertEquals(7L, read.groupId)
        assertTrue(read.localModel.isNotified)
    }

    @Test
    fun aCorruptSavedShowcaseStillFinishesTheRead() {
        val file = File.createTempFile("showcase", ".json")
        // The file is not JSON, yet the read must still end with the finish event and a loaded
        // model.
        file.writeText("not json")
        val repo = LandscapeShowcaseRepository().also { it.path = file.path }
        var finished = false
        repo.onReadShowcaseFinished.add(EventListener { finished = true })
        repo.readShowcaseDatabase()
        val end = System.currentTimeMillis() + 5000
        while (!finished && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue(finished)
        assertTrue(repo.getShowcaseModel().isLoaded())
    }
}
