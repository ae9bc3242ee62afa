/*
 * Checks DelayedTimer against the main looper's simulated clock. A timer built with 1 as its
 * second argument ticks once after its delay and stops. One built without that argument ticks
 * every delay, restarts its countdown on reset and stops ticking after stop.
 */
package time

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DelayedTimerTest {
    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun aOneShotTimerTicksOnceAfterItsDelayAndStops() {
        var ticks = 0
        val timer = DelayedTimer(1000L, 1)
        timer.onTick.add { ticks++ }
        timer.start()
        advance(999)
        assertEquals(0, ticks)
        // 999 + 1 ms reaches the 1000 ms delay exactly, so the tick lands on that step.
        advance(1)
        assertEquals(1, ticks)
        assertFalse(timer.isRunning())
        advance(5000)
        assertEquals(1, ticks)
    }

    @Test
    fun resetRestartsTheCountdownAndStopCancelsIt() {
        var ticks = 0
        val timer = DelayedTimer(1000L)
        // Listeners on tickEvent receive the ticks, just as those on onTick do in the first test.
        timer.tickEvent.add { ticks++ }
        timer.start()
        advance(800)
        // The reset at 800 ms moves the next tick to 800 + 1000 = 1800, so there is none at 1600
        // and one at 1800.
        timer.reset()
        advance(800)
        assertEquals(0, ticks)
        advance(200)
        assertEquals(1, ticks)
        assertTrue(timer.isRunning())
        // The timer keeps repeating, so the next tick comes 1000 ms later, at 2800.
        advance(1000)
        assertEquals(2, ticks)
        timer.stop()
        advance(3000)
        assertEquals(2, ticks)
    }
}
