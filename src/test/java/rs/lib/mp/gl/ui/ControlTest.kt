/*
 * Checks Control's lifecycle on a stage whose theme gives a Tile named "small" a 48 by 48 minimum
 * touch area. The control is themed when it is added, and layout is batched into one doLayout per
 * idle. onResize and onVisibleChange fire only on real changes. Hit testing uses the widened touch
 * area and skips hidden controls. A fade hides the control only when it reaches zero.
 */
package rs.lib.mp.gl.ui

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.Stage
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ControlTest {
    /**
     * Tile counts doLayout calls so the tests can see how often layout ran.
     */
    class Tile : Control() {
        var layouts = 0
        override fun doLayout() {
            layouts++
        }
    }

    private val stage = Stage(Renderer()).apply {
        setSize(300f, 300f)
        uiManager.setTheme(object : ControlTheme() {
            init {
                // The initializer is registered for the Tile class and the name "small"; the tile
                // below sets that name before it is added.
                addInitializer(object : ControlInitializer() {
                    override fun init(control: Control) {
                        control.minTouchWidth = 48f
                        control.minTouchHeight = 48f
                    }
                }, Tile::class, "small")
            }

            override fun doDispose() {}
        })
    }

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun themedOnStageLaidOutOnceAndFiresChangeEvents() {
        val tile = Tile().apply { name = "small"; setSize(20f, 20f); x = 100f; y = 100f; isInteractive = true }
        var resizes = 0
        var visibleChanges = 0
        tile.onResize.add { resizes++ }
        tile.onVisibleChange.add { visibleChanges++ }
        stage.addChild(tile)
        // The theme has already been applied on addChild, before any idle.
        assertTrue(tile.isInitialized())
        assertEquals(48f, tile.minTouchWidth)
        // Invalidating and then idling gives exactly one layout.
        tile.invalidate()
        idle()
        assertEquals(1, tile.layouts)

        tile.setSize(30f, 20f)
        // The second identical setSize fires no resize. The count of 2 layouts shows the first
        // setSize invalidated the tile.
        tile.setSize(30f, 20f)
        idle()
        assertEquals(1, resizes)
        assertEquals(2, tile.layouts)

        // The minimum touch area reaches 9 px left of the 30 px wide tile.
        var touches = 0
        tile.onMotion.add { touches++ }
        // The 48 px area is centred on the tile: (48 - 30) / 2 = 9 each side, so x runs from 91,
        // and (48 - 20) / 2 = 14, so y runs 86 to 134; (92, 110) is inside.
        stage.handleTouchEvent(RsMotionEvent(0, 92f, 110f), 0)
        assertEquals(1, touches)

        tile.isVisible = false
        // Setting the same value again fires no event.
        tile.isVisible = false
        assertEquals(1, visibleChanges)
        // A touch at the tile's centre is not delivered once the tile is hidden.
        stage.handleTouchEvent(RsMotionEvent(0, 110f, 110f), 0)
        assertEquals(1, touches)
    }

    @Test
    fun fadeToZeroHidesTheControlAndAnInterruptedFadeDoesNot() {
        val tile = Tile()
        stage.addChild(tile)
        tile.setTargetAlpha(0f)
        idle(200)
        // After 200 ms the fade out is still in progress.
        assertTrue(tile.alpha > 0f && tile.alpha < 1f)
        tile.setTargetAlpha(1f) // cancels the fade out
        idle(600)
        assertEquals(1f, tile.alpha, 1e-4f)
        // Because the fade out was interrupted, the tile stays visible.
        assertTrue(tile.isVisible)
        tile.setTargetAlpha(0f)
        idle(600)
        assertEquals(0f, tile.alpha, 1e-4f)
        // A fade that completes to 0 also hides the tile.
        assertFalse(tile.isVisible)
    }
}
