/*
 * Opens photo landscape 2469 with the sun 6 degrees below the horizon, and expects the night view
 * to be installed. The test then raises the sun to 30 degrees, dispatches a view change on the
 * context and starts play. The main looper is advanced in 16 ms steps for up to 5 seconds, until
 * the view id becomes null. Only one child may then remain in the view container.
 */
package yo.lib.gl.stage.landscape.photo

import android.os.Looper
import bd.LandscapeContext
import bd.LandscapeContextDelta
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import render.GlRenderer
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.pixi.Stage
import yo.lib.gl.stage.OpenLandscapeTask
import yo.lib.mp.gl.landscape.core.LandscapeContainer
import yo.lib.mp.model.ModelTestUtil
import yo.lib.mp.model.landscape.LandscapeServer

@RunWith(RobolectricTestRunner::class)
class PhotoViewsControllerTest {
    @Test
    fun theNightViewShowsAfterDuskAndFadesOutAtDay() {
        ModelTestUtil.startServers()
        val stage = Stage(GlRenderer())
        val context = LandscapeContext(stage)
        val container = LandscapeContainer(context)
        stage.addChild(container)
        container.setSize(800f, 600f)
        val sun = context.environment().sunMoonState.sun
        // Set before opening, so the landscape picks its view from this dusk elevation.
        sun.elevation = -6.0

        // "Lake at dawn" has a night view
        val task = ModelTestUtil.run(OpenLandscapeTask(container, LandscapeServer.resolvePhotoLandscapeUrl("2469")))
        assertTrue(task.error.toString(), task.isSuccess)
        val landscape = container.landscape
        assertEquals("night", landscape.view.info.id)
        assertTrue((landscape.view as PhotoLandscapeView).isContentInstalled)

        // daylight: the night view fades out over the ticks, then the default view is the one shown
        sun.elevation = 30.0
        // The elevation change is followed by a change event with viewChanged set. Play is then
        // started so that ticks can run the fade.
        context.changeSignal.dispatch(DeltaEvent("change", LandscapeContextDelta().also { it.viewChanged = true }))
        context.setPlay(true)
        val end = System.currentTimeMillis() + 5000
        while (landscape.view.info.id != null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16))
        }
        assertNull(landscape.view.info.id)
        // After the fade, the night view is gone and a single view child remains.
        assertEquals(1, landscape.viewContainerPart.children.size)
    }
}
