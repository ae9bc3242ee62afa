/*
 * Checks keyboard focus among three focusable Key controls placed left, right at x 200 and below
 * at y 200. Arrow keys passed to the focus manager move focus to the control in that direction and
 * return whether focus moved. Enter sent to the stage calls doKeyAction on the focused control
 * only, and never on one that has been removed.
 */
package rs.lib.mp.gl.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.RsKeyEvent
import rs.lib.mp.pixi.Stage

@RunWith(RobolectricTestRunner::class)
class FocusTest {
    /**
     * Key counts doKeyAction calls, so the test can see which control received Enter.
     */
    class Key : Control() {
        var actions = 0
        override fun doKeyAction(e: RsKeyEvent) {
            actions++
        }
    }

    private val stage = Stage(Renderer()).apply {
        setSize(400f, 400f)
        uiManager.setTheme(object : ControlTheme() {
            override fun doDispose() {}
        })
    }

    @Test
    fun arrowsMoveFocusAndEnterActsOnTheFocusedControlOnly() {
        val left = Key().apply { setSize(50f, 50f); setFocusable(true) }
        val right = Key().apply { setSize(50f, 50f); x = 200f; setFocusable(true) }
        val below = Key().apply { setSize(50f, 50f); y = 200f; setFocusable(true) }
        stage.addChild(left)
        stage.addChild(right)
        stage.addChild(below)
        val focus = stage.uiManager.focusManager
        // Setting isFocused is enough to register the control with the focus manager.
        left.isFocused = true
        assertSame(left, focus.focusedControl)

        assertTrue(focus.handleKeyEvent(RsKeyEvent(0, 22, 0))) // right
        assertSame(right, focus.focusedControl)
        assertFalse(left.isFocused)
        // False is returned when no control lies that way, and focus stays on right.
        assertFalse(focus.handleKeyEvent(RsKeyEvent(0, 22, 0))) // nothing further right

        stage.handleKeyEvent(RsKeyEvent(0, 66, 0)) // Enter
        stage.handleKeyEvent(RsKeyEvent(1, 66, 0)) // its release is no action
        assertEquals(1, right.actions)
        assertEquals(0, left.actions)

        focus.handleKeyEvent(RsKeyEvent(0, 21, 0))
        // Left returns focus to left, at (0, 0); down from there reaches below, at (0, 200).
        focus.handleKeyEvent(RsKeyEvent(0, 20, 0)) // left, then down
        assertSame(below, focus.focusedControl)
        // The focused control is removed from the stage, and the Enter that follows does not reach
        // it.
        stage.removeChild(below)
        stage.handleKeyEvent(RsKeyEvent(0, 66, 0))
        assertEquals(0, below.actions)
    }
}
