package yo.wallpaper

import app.core.YoHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import yo.host.TestYoWindowApplication
import yo.lib.gl.stage.AndroidYoStage

/** The live wallpaper, as the system starts it: its engine makes the stage and draws frames while shown. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestYoWindowApplication::class)
class WallpaperTest {
    @Test
    fun theEngineMakesItsStageAndDrawsFramesWhileShown() {
        val service = Robolectric.buildService(Wallpaper::class.java).create().get()
        val engine = service.onCreateEngine() as Wallpaper.WallpaperEngine
        engine.onCreate(engine.surfaceHolder)
        engine.onVisibilityChanged(true)
        assertTrue(YoHost.getInstance().isWallpaperRunning)

        // What the GL thread does once the wallpaper's surface is there.
        engine.renderer.onSurfaceCreated(null, null)
        engine.renderer.onSurfaceChanged(null, 1080, 1920)
        engine.renderer.onDrawFrame(null)
        assertTrue(engine.renderer.stage is AndroidYoStage)
        assertEquals(1L, engine.renderer.frameCount)

        engine.onVisibilityChanged(false)
        assertFalse(YoHost.getInstance().isWallpaperRunning)
        engine.onDestroy()
    }
}
