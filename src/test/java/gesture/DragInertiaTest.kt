package gesture

import android.os.Looper
import display.DisplayInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.pixi.PointerEvent
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DragInertiaTest {
    /** DragInertia reads the wall clock and its timer the looper's clock: both move here. */
    private fun idle(ms: Long) {
        Thread.sleep(ms)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    private fun frames(n: Int) = repeat(n) { idle(17) }
    private fun at(x: Float) = PointerEvent("move", x, 0f)

    @Test
    fun flingKeepsMovingWithDecayingStepsThenStops() {
        val inertia = DragInertia()
        val steps = ArrayList<Float>()
        inertia.inertiaEvents.add { steps.add(it.velocity) }
        inertia.onDragStart(at(0f))
        for (i in 1..4) {
            idle(10)
            inertia.onDragMove(at(i * 30f))
        }
        inertia.startInertia()
        frames(200)
        assertTrue(steps.size > 100)
        // A fast fling is capped at 0.1 px per ms, a frame is 1/60 s, and each frame loses 5 %.
        assertEquals(0.1f * DisplayInfo.getScale() * 1000 / 60, steps[0], 1e-3f)
        assertEquals(steps[0] * 0.95f, steps[1], 1e-3f)
        val count = steps.size
        frames(10)
        assertEquals(count, steps.size)
    }

    @Test
    fun aFlingAfterStopMovesAgain() {
        val inertia = DragInertia()
        var steps = 0
        inertia.inertiaEvents.add { steps++ }
        fun fling() {
            inertia.onDragStart(at(0f))
            for (i in 1..4) {
                idle(10)
                inertia.onDragMove(at(i * 30f))
            }
            inertia.startInertia()
            frames(5)
        }
        fling()
        inertia.stop()
        val first = steps
        assertTrue(first > 0)
        fling()
        assertTrue(steps > first)
    }

    @Test
    fun slowDragHasNoInertia() {
        val inertia = DragInertia()
        var steps = 0
        inertia.inertiaEvents.add { steps++ }
        inertia.onDragStart(at(0f))
        inertia.onDragMove(at(5f)) // well under 20 ms of motion sampled (a slept 10 ms can pass 20 on a busy machine)
        inertia.startInertia()
        frames(10)
        assertEquals(0, steps)
    }
}
