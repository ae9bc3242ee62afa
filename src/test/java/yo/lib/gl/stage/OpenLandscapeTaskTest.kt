/*
 * Checks that OpenLandscapeTask replaces a container's landscape only when the open succeeds. The
 * village opens by its descriptor id and is attached. A failing open of an unknown id must leave
 * that same village object in place and still attached.
 */
package yo.lib.gl.stage

import android.os.Looper
import bd.LandscapeContext
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.Stage
import village.VillageLandscape
import yo.lib.mp.gl.landscape.core.LandscapeContainer
import yo.lib.mp.gl.landscape.core.NativeLandscapes

@RunWith(RobolectricTestRunner::class)
class OpenLandscapeTaskTest {
    /**
     * Starts the task, drains the main looper once and requires the task to have finished. Each
     * call therefore completes its open before returning.
     */
    private fun open(container: LandscapeContainer, id: String): OpenLandscapeTask {
        val task = OpenLandscapeTask(container, id)
        task.start()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(task.isFinished)
        return task
    }

    @Test
    fun opensTheVillageByIdAndKeepsItWhenTheNextOpenFails() {
        // Registers the native landscape infos before any id is opened, so the village id can be
        // resolved.
        NativeLandscapes.createInfos()
        val stage = Stage(Renderer())
        val context = LandscapeContext(stage)
        val container = LandscapeContainer(context)
        stage.addChild(container)
        container.setSize(800f, 600f)

        assertTrue(open(container, VillageLandscape.descriptor.id).isSuccess)
        val village = container.landscape
        assertTrue(village is VillageLandscape)
        assertTrue(village.isAttached)

        assertFalse(open(container, "no.such.landscape").isSuccess)
        assertSame(village, container.landscape)
        assertTrue(village.isAttached)
    }
}
