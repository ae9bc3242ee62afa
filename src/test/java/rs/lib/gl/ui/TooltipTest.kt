/*
 * Checks a Tooltip on a 400 px stage. It places itself below a target rectangle and shifts left to
 * stay inside the stage's right edge. It fades in on show, and a touch on it makes it fade out and
 * leave the stage. The main looper's clock is advanced to let each fade run.
 */
package rs.lib.gl.ui

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.gl.ui.ControlTheme
import rs.lib.mp.pixi.LightSprite
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.Texture
import text.FontStyle
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TooltipTest {
    private val stage = Stage(Renderer()).apply {
        setSize(400f, 400f)
        uiManager.setTheme(object : ControlTheme() {
            override fun doDispose() {}
        })
        // Density 1 keeps the offsets asserted below in plain stage pixels.
        uiManager.density = 1f
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun placedBelowTargetWithinTheStageFadesInAndATouchHidesIt() {
        val tooltip = Tooltip().apply {
            fontStyle = FontStyle("sans-serif", 10)
            tooltipSkin = TooltipFrame(LightSprite(Texture(10, 6)))
            text = "Report the weather"
        }
        var changes = 0
        tooltip.onChange.add { changes++ }
        stage.addChild(tooltip)
        // Running posted work first lets the tooltip take its size from the text and skin before
        // it is placed.
        idle(0)
        tooltip.placeAtTarget(Rectangle(380f, 100f, 20f, 20f))
        // Below the target after the 6 px pointer and a 2 px gap; pushed left to keep 8 px from the edge.
        assertEquals(128f, tooltip.y, 1e-3f)
        // The target's right edge is at 400, so unclamped the tooltip would run off the stage; the
        // 1 px tolerance allows for rounding of the width.
        assertEquals(400f - 8 - tooltip.width, tooltip.x, 1f)

        tooltip.show()
        idle(1200)
        assertEquals(1f, tooltip.alpha, 1e-3f)
        assertTrue(tooltip.isVisible)

        stage.handleTouchEvent(RsMotionEvent(0, tooltip.x + 2, tooltip.y + 2), 0)
        // The state is read right after the touch, before any time passes for the fade.
        assertEquals(Tooltip.STATE_ACTIVE, tooltip.state)
        idle(1200)
        assertEquals(0f, tooltip.alpha, 1e-3f)
        assertNull(tooltip.parent)
        // onChange fires at least once during these steps; the exact count is not pinned.
        assertTrue(changes >= 1)
    }
}
