/*
 * Checks Stage hit testing and touch routing with plain interactive DisplayObjects. Stage points
 * are mapped into local space through a container's translation, scale and rotation. The pressed
 * object keeps the rest of the touch even when dragged off. Where children overlap, the last added
 * wins. Events bubble to the parent unless a listener consumes them.
 */
package rs.lib.mp.pixi

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StageTouchTest {
    private val stage = Stage(Renderer()).apply { setSize(400f, 400f) }

    /**
     * Objects must be interactive to receive touches.
     */
    private fun box(w: Float, h: Float) = DisplayObject().apply { setSize(w, h); isInteractive = true }

    /**
     * The event is returned so that callers can inspect it after it has been handled.
     */
    private fun touch(action: Int, x: Float, y: Float) = RsMotionEvent(action, x, y).also { stage.handleTouchEvent(it, 0) }

    @Test
    fun touchReachesObjectThroughScaledAndRotatedContainers() {
        // A stage point maps to ((x - 100) / 2, (y - 50) / 2) in this container, and a's offset
        // (10, 5) is then subtracted. So (130, 70) gives (15, 10) and then (5, 5).
        val scaled = Container().apply { x = 100f; y = 50f; setScale(2f) }
        val a = box(20f, 10f).apply { x = 10f; y = 5f }
        scaled.addChild(a)
        // A quarter turn maps local (x, y) to (-y, x) before the (200, 200) shift, so b's (5, 2)
        // lands at (198, 205).
        val rotated = Container().apply { x = 200f; y = 200f; rotation = (Math.PI / 2).toFloat() }
        val b = box(20f, 10f)
        rotated.addChild(b)
        stage.addChild(scaled)
        stage.addChild(rotated)
        val got = ArrayList<DisplayObject>()
        a.onMotion.add { got.add(a) }
        b.onMotion.add { got.add(b) }

        touch(0, 130f, 70f) // a's local (5, 5)
        touch(1, 130f, 70f)
        // 170 maps to container x 35 and then a's local x 25, which is past a's width of 20, so no
        // entry is recorded.
        touch(0, 100f + 2 * 35f, 70f) // a's local (25, 5): outside
        touch(1, 100f + 2 * 35f, 70f)
        touch(0, 198f, 205f) // b's local (5, 2)
        // The missed touch added nothing to the list, and b got its touch through the rotation.
        assertEquals(listOf(a, a, b), got)

        val p = b.localToGlobal(Point(5f, 2f))
        assertEquals(198f, p.x, 1e-3f)
        assertEquals(205f, p.y, 1e-3f)
        val back = b.globalToLocal(p)
        assertEquals(5f, back.x, 1e-3f)
        assertEquals(2f, back.y, 1e-3f)
    }

    @Test
    fun pressedTargetGetsTheRestOfTheTouchAndTopChildWins() {
        // The parent is interactive, so it receives events that bubble up from its children.
        val parent = Container().apply { isInteractive = true }
        val under = box(50f, 50f)
        val over = box(50f, 50f)
        parent.addChild(under)
        parent.addChild(over)
        stage.addChild(parent)
        val overEvents = ArrayList<Int>()
        var parentEvents = 0
        var underEvents = 0
        // Only the release is consumed, so press and move still bubble to the parent.
        over.onMotion.add { overEvents.add(it.action); if (it.isUp) it.consumed = true }
        under.onMotion.add { underEvents++ }
        parent.onMotion.add { parentEvents++ }

        touch(0, 10f, 10f)
        // isHit tells whether the pointer is over the pressed object; after the drag off it is
        // false even though over still receives the events.
        assertTrue(over.isHit())
        touch(2, 300f, 300f) // dragged off: still the pressed object's
        assertFalse(over.isHit())
        touch(1, 300f, 300f)
        assertEquals(listOf(0, 2, 1), overEvents)
        assertEquals(0, underEvents)
        // The parent got the press and the move but not the consumed release.
        assertEquals(2, parentEvents) // bubbled, except the consumed release

        // With over hidden, the same point reaches under.
        over.isVisible = false
        touch(0, 10f, 10f)
        assertEquals(1, underEvents)
        parent.removeChild(under)
        // The removed child loses its stage, while its sibling keeps it.
        assertNull(under.stage)
        assertSame(stage, over.stage)
    }
}
