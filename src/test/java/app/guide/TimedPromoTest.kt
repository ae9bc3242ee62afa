/*
 * These tests drive a TimedPromo subclass that only counts its onLaunch calls, and advance time
 * with the main looper. A started promo launches once after 5 s with no touch. A touch restarts
 * the wait. A visible promo launches at once, and a paused one doesn't launch until it is resumed.
 */
package app.guide

import android.app.Application
import android.os.Looper
import app.landscape.organizer.MainFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import java.time.Duration

// A plain application: these run the guides without starting the host.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TimedPromoTest {
    /**
     * onLaunch only counts, so the tests can check how often the promo launched and when.
     */
    private class Promo(controller: GuideController) : TimedPromo(controller) {
        var launches = 0

        override fun onLaunch() {
            launches++
        }
    }

    /**
     * Moves the looper clock and runs the tasks that come due, without any real waiting.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun aPromoLaunchesOnceAfterFiveSecondsWithoutATouch() {
        val promo = Promo(GuideController(MainFragment()))
        promo.start()
        idle(4900)
        // A touch at 4.9 s restarts the 5 s wait, so 4.9 s later, at 9.8 s in, the promo still
        // hasn't launched.
        promo.viewTouch()
        idle(4900)
        assertEquals(0, promo.launches)
        // At 5.1 s after the touch the promo has launched once. Ten more seconds bring no second
        // launch.
        idle(200)
        assertEquals(1, promo.launches)
        idle(10000)
        assertEquals(1, promo.launches)
    }

    @Test
    fun aVisiblePromoLaunchesAtOnceAndAPausedOneWaits() {
        val visible = Promo(GuideController(MainFragment()))
        // When visible is set before start, the promo launches inside start itself.
        visible.visible = true
        visible.start()
        assertEquals(1, visible.launches)

        val paused = Promo(GuideController(MainFragment()))
        paused.start()
        // A pause right after start holds the promo through 10 s.
        paused.pause()
        idle(10000)
        assertEquals(0, paused.launches)
        paused.resume()
        // Resuming starts a new 5 s wait, so the promo launches 5.1 s after the resume.
        idle(5100)
        assertEquals(1, paused.launches)
    }
}
