/*
 * Loads photo landscape 3101 three ways: by its server URL, from a content URI and from a file
 * path. Each way must produce the landscape named "Mountain pass". The first test also checks the
 * sprite, the view size, the mask bitmap, the ready texture, and the depth define and farMeters
 * uniform after one rendered frame. It then checks that a GL context loss disposes the old photo
 * sprite and puts a new one on stage. The other two tests fetch the landscape file bytes from the
 * stub server and serve them through a ContentResolver shadow or a temporary file.
 */
package yo.lib.gl.stage.landscape.photo

import android.os.Looper
import android.os.SystemClock
import bd.LandscapeContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import render.GlRenderer
import rs.lib.mp.pixi.Stage
import yo.lib.gl.stage.OpenLandscapeTask
import yo.lib.mp.gl.landscape.core.LandscapeContainer
import yo.lib.mp.model.ModelTestUtil
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.server.ServerSettings

@RunWith(RobolectricTestRunner::class)
class PhotoLandscapeLoadTest {
    @Test
    fun opensAPhotoLandscapeFromTheLandscapeServer() {
        ModelTestUtil.startServers()
        val stage = Stage(GlRenderer())
        val context = LandscapeContext(stage)
        val container = LandscapeContainer(context)
        stage.addChild(container)
        container.setSize(800f, 600f)

        // "Mountain pass": a photo, its mask and a depth map, no night view
        val task = ModelTestUtil.run(OpenLandscapeTask(container, LandscapeServer.resolvePhotoLandscapeUrl("3101")))
        assertTrue(task.error.toString(), task.isSuccess)
        val landscape = container.landscape as PhotoLandscape
        assertEquals("Mountain pass", landscape.toString())
        val view = landscape.view as PhotoLandscapeView
        val sprite = checkNotNull(view.photoSprite)
        assertTrue(sprite.isOnStage)
        // The view measures 64 by 48 even though the container is 800 by 600.
        assertEquals(64f, view.width)
        assertEquals(48f, view.height)
        assertNotNull(view.maskBitmap8)
        assertTrue(view.photoTexture!!.isReady())

        // a frame draws the sprite with the depth fog of the manifest (metres go as kilometres)
        stage.renderer.render(SystemClock.uptimeMillis())
        val shader = checkNotNull(sprite.shader)
        assertTrue(shader.source.contains("#define WITH_DEPTH"))
        assertEquals(5f, shader.getUniform("farMeters")!![0])

        // the GL context is lost and made again: the photo is loaded anew
        val renderer = stage.renderer as GlRenderer
        // onSurfaceCreated is called twice, once for the lost context and once for the new one.
        renderer.onSurfaceCreated(null, null)
        renderer.onSurfaceCreated(null, null)
        val end = System.currentTimeMillis() + 10000
        // The reload is asynchronous. This loop polls for up to 10 seconds until the view holds a
        // different sprite object than before.
        while (view.photoSprite === sprite && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue(sprite.isDisposed)
        assertTrue(checkNotNull(view.photoSprite).isOnStage)
    }

    @Test
    fun opensALandscapeFileAContentUriGives() {
        ModelTestUtil.startServers()
        // The same landscape file the server holds for 3101 is used as raw bytes for both
        // file-based opens.
        val bytes = ServerSettings.getBytes(LandscapeServer.resolvePhotoFileUrl("3101", "landscape.ywlj"))
        val uri = android.net.Uri.parse("content://yo.test.files/landscape.yla")
        val resolver = org.robolectric.RuntimeEnvironment.getApplication().contentResolver
        // Each open of the URI gets a new stream over the same byte array.
        shadowOf(resolver).registerInputStreamSupplier(uri) { bytes.inputStream() }
        val stage = Stage(GlRenderer())
        val container = LandscapeContainer(LandscapeContext(stage))
        stage.addChild(container)

        // The content URI's string form is passed as the landscape id.
        val task = ModelTestUtil.run(OpenLandscapeTask(container, uri.toString()))
        assertTrue(task.error.toString(), task.isSuccess)
        assertEquals("Mountain pass", container.landscape.toString())
        assertNotNull((container.landscape.view as PhotoLandscapeView).photoSprite)
    }

    @Test
    fun opensALandscapeFileByItsPath() {
        ModelTestUtil.startServers()
        val file = java.io.File.createTempFile("landscape", ".yla")
        file.writeBytes(ServerSettings.getBytes(LandscapeServer.resolvePhotoFileUrl("3101", "landscape.ywlj")))
        val stage = Stage(GlRenderer())
        val container = LandscapeContainer(LandscapeContext(stage))
        stage.addChild(container)

        val task = ModelTestUtil.run(OpenLandscapeTask(container, file.path))
        assertTrue(task.error.toString(), task.isSuccess)
        val view = container.landscape.view as PhotoLandscapeView
        assertEquals("Mountain pass", container.landscape.toString())
        assertEquals(64f, view.width)
        file.delete()
    }
}
