/*
 * Checks that a DelayScript of 100, driven by a Ticker, counts only the ticker time that passes
 * while it plays. It calls its finish callback exactly once.
 */
package rs.lib.mp.script

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import time.Ticker

@RunWith(RobolectricTestRunner::class)
class TimerScriptTest {
    @Test
    fun finishesAfterItsDelayOfTickerTimeAndTimeStopsWhilePaused() {
        val ticker = Ticker()
        val script = DelayScript(100)
        script.setTicker(ticker)
        var finished = 0
        script.onFinishCallback = Script.Callback { finished++ }
        script.start()
        // Time played: 1000 to 1060 gives 60, 1060 to 1200 is paused and not counted, 1200 to 1230
        // adds 30, and 1230 to 1240 adds 10, reaching 100 at the last tick.
        ticker.tick(1000)
        ticker.tick(1060)
        script.setPlay(false)
        ticker.tick(1200)
        assertEquals(0, finished)
        script.setPlay(true)
        ticker.tick(1230)
        assertEquals(0, finished)
        ticker.tick(1240)
        assertEquals(1, finished)
        assertTrue(script.isFinished)
        // Ticks after the script has finished do not call the callback again.
        ticker.tick(1400)
        assertEquals(1, finished)
    }
}
