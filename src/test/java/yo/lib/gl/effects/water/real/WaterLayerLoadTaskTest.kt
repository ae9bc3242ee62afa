/*
 * Opens photo landscape 3103 from the stub servers onto a GL stage sized 800 by 600 and checks the
 * water layer its view builds. The layer must be preloaded, have two wave frames, share the photo
 * texture and use horizon level 0.6, with a mask box matching that level across the full width.
 * The test then waits for the ripple texture and renders one frame. Finally it checks that the
 * photo sprite's shader source carries the PARALLAX define until parallax is switched off on the
 * view.
 */
package yo.lib.gl.effects.water.real

import android.os.Looper
import android.os.SystemClock
import bd.LandscapeContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import render.GlRenderer
import rs.lib.mp.pixi.Stage
import yo.lib.gl.stage.OpenLandscapeTask
import yo.lib.gl.stage.landscape.photo.PhotoLandscapeView
import yo.lib.mp.gl.landscape.core.LandscapeContainer
import yo.lib.mp.model.ModelTestUtil
import yo.lib.mp.model.landscape.LandscapeServer

@RunWith(RobolectricTestRunner::class)
class WaterLayerLoadTaskTest {
    @Test
    fun aPhotoLandscapeWithWaterGetsItsWaterFromTheAppdataServer() {
        ModelTestUtil.startServers()
        val stage = Stage(GlRenderer())
        val container = LandscapeContainer(LandscapeContext(stage))
        stage.addChild(container)
        container.setSize(800f, 600f)

        // "Sea shore" has water: its view preloads the water layer along with the photo
        val task = ModelTestUtil.run(OpenLandscapeTask(container, LandscapeServer.resolvePhotoLandscapeUrl("3103")))
        assertTrue(task.error.toString(), task.isSuccess)
        val view = container.landscape.view as PhotoLandscapeView
        val water = view.landPart.container.getChildByName("water") as WaterLayer
        assertTrue(water.isPreloaded)
        assertEquals(2, water.waveFrames.size)
        assertSame(view.photoTexture, water.photoTexture)
        assertEquals(0.6f, water.config.horizonLevel)
        // the water mask's box: the bottom 40% of the picture, all across
        val maskRect = checkNotNull(view.info.water.getMaskRect())
        // The mask's top sits at 0.6 of the height (within 0.05), matching the horizon level. Its
        // width is the whole picture (1, within 0.01).
        assertEquals(0.6f, maskRect.y, 0.05f)
        assertEquals(1f, maskRect.width, 0.01f)

        // the normal map arrives as the ripple texture
        val end = System.currentTimeMillis() + 10000
        // The ripple texture may still be missing after the task succeeds. This loop polls for up
        // to 10 seconds, draining the main looper and sleeping 5 ms each round.
        while (water.getTexture(WaterLayer.TextureType.RIPPLE) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertEquals(32, water.getTexture(WaterLayer.TextureType.RIPPLE)!!.width)
        stage.renderer.render(SystemClock.uptimeMillis())

        // its parallax map moves the photo; without parallax the photo's program has none
        val sprite = checkNotNull(view.photoSprite)
        assertTrue(sprite.shader.source.contains("#define PARALLAX"))
        // Switching parallax off must change the sprite's shader source itself, not just a flag.
        view.setParallaxEnabled(false)
        assertTrue(!sprite.shader.source.contains("#define PARALLAX"))
    }
}
