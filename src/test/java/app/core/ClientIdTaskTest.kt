package app.core

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import settings.Prefs
import yo.host.TestYoWindowApplication
import java.time.Duration

/** The client id that server requests carry: the host's start makes and stores it, a later start keeps it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestYoWindowApplication::class)
class ClientIdTaskTest {
    private fun idleUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }

    @Test
    fun theClientIdIsMadeOnceAndStored() {
        idleUntil { Prefs.getString("client_id") != null }
        val id = Prefs.getString("client_id")
        assertNotNull(id)

        // The next start of the host runs the task again.
        val task = ClientIdTask()
        task.start()
        idleUntil { task.isFinished }
        assertEquals(id, Prefs.getString("client_id"))
    }
}
