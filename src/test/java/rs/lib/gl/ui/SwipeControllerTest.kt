/*
 * Checks that a vertical SwipeController with two states 80 px apart, attached to a panel, turns a
 * drag that starts on a child button into panel movement. On release the panel snaps to the
 * nearest state, and a short tap still reaches the button without moving the panel. Each touch
 * carries its own time, and the main looper is advanced so that the snap after release can finish.
 */
package rs.lib.gl.ui

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.gl.ui.ControlTheme
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.GlMotionEvent
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.Stage
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SwipeControllerTest {
    private val stage = Stage(Renderer()).apply {
        setSize(400f, 400f)
        uiManager.setTheme(object : ControlTheme() {
            override fun doDispose() {}
        })
    }

    /**
     * x stays at 50, so events differ only in y and in time; the same time goes into the event and
     * to the stage.
     */
    private fun touch(action: Int, y: Float, ms: Long) = stage.handleTouchEvent(GlMotionEvent(null, action, 50f, y, ms), ms)
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun dragOnAChildButtonMovesThePanelToTheNearestStateWithoutTappingIt() {
        val panel = Container().apply { setSize(100f, 100f) }
        val button = Button().apply { setSize(100f, 100f) }
        panel.addChild(button)
        stage.addChild(panel)
        var taps = 0
        button.onAction.add { taps++ }
        val swipe = SwipeController().apply {
            setAxis(1)
            setStateCount(2)
            setRange(80f)
            attach(panel)
        }
        var ends = 0
        swipe.onSwipeEnd.add { ends++ }

        touch(0, 60f, 0)
        // Moving from y 60 to y 30 is far enough to count as a drag rather than a tap.
        touch(2, 30f, 100) // 30 px up: a drag
        touch(2, 10f, 200)
        // The position follows the finger: 10 - 60 = -50.
        assertEquals(-50f, swipe.position, 1e-3f)
        touch(1, 10f, 300)
        // Advancing the clock by 400 ms lets the snap animation reach the state's position.
        idle(400)
        assertEquals(1, swipe.state) // -50 is nearer -80 than 0
        assertEquals(-80f, swipe.position, 1e-3f)
        assertEquals(1, ends)
        assertEquals(0, taps)

        touch(0, 60f, 1000)
        // The press and release 50 ms apart with no move count as a tap, so the swipe state and
        // position stay unchanged.
        touch(1, 60f, 1050) // a tap the button took: the button acts, the panel stays
        idle(400)
        assertEquals(1, taps)
        assertEquals(1, swipe.state)
        assertEquals(-80f, swipe.position, 1e-3f)

        // The offset adds to the state's position: -80 + -20 = -100. Setting it back to 0 before
        // snapping leaves the positions exactly at 0 and -80.
        swipe.setSwipeRange(-20f) // a guide's finger pulls the panel: it moves, its states stay
        assertEquals(-100f, swipe.position, 1e-3f)
        swipe.setSwipeRange(0f)
        // snapToState moves the position at once, with no idle needed before the assert.
        swipe.snapToState(0)
        assertEquals(0f, swipe.position, 1e-3f)
        swipe.snapToState(1)
        assertEquals(-80f, swipe.position, 1e-3f)
    }
}
