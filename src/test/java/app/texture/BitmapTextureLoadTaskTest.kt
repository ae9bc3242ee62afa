/*
 * Loads a PNG into an AndroidBitmapTexture through its load task and checks what happens once the
 * main looper runs. The texture must be built, its width × height × 4 bytes counted as used by the
 * texture manager, and the decoded bitmap released. A later bind must leave that count unchanged.
 */
package app.texture

import android.os.Looper
import bitmaps.Bitmaps
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.pixi.Renderer
import yo.lib.mp.model.ModelTestUtil

@RunWith(RobolectricTestRunner::class)
class BitmapTextureLoadTaskTest {
    @Test
    fun loadsAPictureUploadsItOnceAndGivesThePixelsBack() {
        val renderer = Renderer()
        val path = "landscape/share/wave.png"
        val texture = AndroidBitmapTexture(renderer.textureManager, path, 0, -1)
        // ModelTestUtil.run runs the task to its end; checkNotNull fails at once if the texture
        // gives no task.
        val task = ModelTestUtil.run(checkNotNull(texture.createLoadTask()))
        assertTrue(task.error.toString(), task.isSuccess)
        // Running the work posted to the main looper is what finishes building the texture.
        shadowOf(Looper.getMainLooper()).idle()

        // built on the renderer's thread: size and memory counted, the CPU copy given back
        assertTrue(texture.isCreated)
        assertTrue(texture.width > 0 && texture.height > 0)
        // Four bytes per pixel, so a 100 × 50 picture would count 20 000 bytes.
        assertEquals((texture.width * texture.height * 4).toLong(), renderer.textureManager.usedMemory)
        assertNull(texture.bitmap)
        assertEquals(0, Bitmaps.count(path))
        // drawing it later binds the texture made, it is not built again
        texture.bind(0)
        assertEquals((texture.width * texture.height * 4).toLong(), renderer.textureManager.usedMemory)
    }
}
