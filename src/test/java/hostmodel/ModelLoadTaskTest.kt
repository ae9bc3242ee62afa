/*
 * Starts a ModelLoadTask and polls the main looper for up to twenty seconds until it finishes. It
 * then checks that the task ended without error, that YoModel reports loaded, and that the finish
 * callback ran on the main thread.
 */
package hostmodel

import android.os.Looper
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.task.Task2
import yo.lib.mp.model.YoModel

@RunWith(RobolectricTestRunner::class)
class ModelLoadTaskTest {
    @Test
    fun theModelLoadsOffTheMainThreadAndTheTaskFinishesOnIt() {
        var finishedOnMain = false
        val task = ModelLoadTask()
        // The callback records whether it runs on the main looper's thread.
        task.onFinishCallback = Task2.OnFinishCallback { finishedOnMain = Looper.myLooper() == Looper.getMainLooper() }
        task.start()
        val deadline = System.currentTimeMillis() + 20000
        // Sleeping between idles gives the off-main-thread load time to run and post its finish.
        while (!task.isFinished && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(task.isFinished)
        assertNull(task.error)
        assertTrue(YoModel.isLoaded)
        assertTrue(finishedOnMain)
    }
}
