/*
 * Checks that a Button inside a scaled panel sizes itself from its icon, gap, text and padding,
 * and that it fires onAction for a press released over it but not after a drag off, after a cancel
 * or while disabled. It also checks that the skin's alpha follows the pressed state and the HUD
 * read conflict. Each test adds its controls and then idles the main looper, so posted layout work
 * runs before sizes are read or touches are sent.
 */
package rs.lib.gl.ui

import android.os.Looper
import app.font.TextLabel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.gl.ui.Control
import rs.lib.mp.gl.ui.ControlTheme
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.Stage
import text.FontStyle

@RunWith(RobolectricTestRunner::class)
class ButtonTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets its own 400 by 400
     * stage with an empty theme.
     */
    private val stage = Stage(Renderer()).apply {
        setSize(400f, 400f)
        uiManager.setTheme(object : ControlTheme() {
            override fun doDispose() {}
        })
    }

    /**
     * Coordinates are stage pixels, so they pass through every parent transform before reaching
     * the button.
     */
    private fun touch(action: Int, x: Float, y: Float) = stage.handleTouchEvent(RsMotionEvent(action, x, y), 0)

    @Test
    fun tapFiresActionOnlyWhenReleasedOverTheButton() {
        // With the panel at (50, 100) and scale 2, the button's local point (x, y) lies at stage
        // (50 + 2x, 100 + 2y), so the touch at (60, 110) hits local (5, 5), inside the 35 by 32
        // button.
        val panel = Container().apply { x = 50f; y = 100f; setScale(2f) }
        val button = Button().apply {
            setFontStyle(FontStyle("sans-serif", 20))
            setIcon(DisplayObject().apply { setSize(10f, 10f) })
            setText("Go")
            setGap(5f)
            setPaddingTop(4f)
            setPaddingBottom(4f)
        }
        panel.addChild(button)
        stage.addChild(panel)
        // Idling runs the posted layout; without it the width, height and label position below
        // would not be measured yet.
        shadowOf(Looper.getMainLooper()).idle()
        // icon 10 + gap 5 + "Go" 2 x 10; height 4 + 20 * 1.2 + 4
        assertEquals(35f, button.width, 1e-3f)
        assertEquals(32f, button.height, 1e-3f)
        // The label starts after the icon and the gap: 10 + 5 = 15.
        assertEquals(15f, (button.label as TextLabel).x, 1e-3f)

        var actions = 0
        button.onAction.add { actions++ }
        touch(0, 60f, 110f)
        assertTrue(button.isPressed)
        touch(1, 60f, 110f)
        assertEquals(1, actions)
        assertFalse(button.isPressed)

        touch(0, 60f, 110f)
        // The move to (300, 300) leaves the button's area and clears the pressed state, so the
        // release there fires nothing.
        touch(2, 300f, 300f) // dragged off
        assertFalse(button.isPressed)
        touch(1, 300f, 300f)
        touch(0, 60f, 110f)
        touch(3, 60f, 110f) // cancelled
        assertEquals(1, actions)

        // A disabled button ignores the whole press and release, so the count stays at 1.
        button.setEnabled(false)
        touch(0, 60f, 110f)
        touch(1, 60f, 110f)
        assertEquals(1, actions)
    }

    @Test
    fun skinFollowsPressAndHudReadConflict() {
        // The skin starts at alpha 0.2; the asserts below read 0.4 during the conflict and 0.5
        // while pressed.
        val skin = AlphaSkin(DisplayObject()).apply { skinAlpha = 0.2f }
        // The button spans y 100 to 120, so the touch at y 110 lands inside it.
        val button = Button().apply { defaultSkin = skin; setSize(40f, 20f); y = 100f }
        stage.addChild(button)
        val conflict = HudReadConflict()
        button.setHudReadConflict(conflict)
        shadowOf(Looper.getMainLooper()).idle()
        stage.renderer.render(16) // a frame brings the world transforms up to date
        assertEquals(0.2f, skin.image!!.alpha, 1e-4f)
        conflict.y = 110 // the button's bottom (120) reaches below the line
        assertEquals(0.4f, skin.image!!.alpha, 1e-4f)
        // The alpha returns to 0.2 after the release below, so a line at -1 leaves no conflict and
        // the 0.5 comes from the press alone.
        conflict.y = -1
        touch(0, 10f, 110f)
        assertEquals(0.5f, skin.image!!.alpha, 1e-4f)
        touch(1, 10f, 110f)
        assertEquals(0.2f, skin.image!!.alpha, 1e-4f)
    }
}
