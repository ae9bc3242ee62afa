/*
 * Uses a Stage whose font manager is a GlyphFontManager. The first test checks that widths add up
 * from glyphs and that a label wraps at its space; the second checks a surrogate pair.
 */
package app.font

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.Stage
import text.FontManager
import text.FontStyle

@RunWith(RobolectricTestRunner::class)
class TextLabelTest {
    private val stage = object : Stage(Renderer()) {
        override fun doCreateFontManager(): FontManager = GlyphFontManager(renderer)
    }

    @Test
    fun labelIsMeasuredWithGlyphAdvancesAndWrapsAtSpaces() {
        val style = FontStyle("sans-serif", 20)
        val font = stage.fontManager.getFont(style)
        val label = TextLabel(style).apply { text = "ab ab" }
        stage.addChild(label)
        val ab = font.measure("ab")
        assertTrue(ab > 0)
        assertEquals(font.measure("a") + font.measure("b"), ab, 1e-3f)
        // "ab ab" is two words plus one space, all on one line.
        assertEquals(2 * ab + font.measure(" "), label.width, 1e-3f)
        assertEquals(1, label.lineCount)

        // A maxWidth just over one word forces a break at the space: two lines, each one "ab"
        // wide, and a height of two line heights.
        label.maxWidth = ab + 1
        assertEquals(2, label.lineCount)
        assertEquals(ab, label.width, 1e-3f)
        assertEquals(2f * font.lineHeight, label.height, 1e-3f)
    }

    @Test
    fun aCharOutsideTheBasicPlaneIsMeasuredAsOneGlyph() {
        val font = stage.fontManager.getFont(FontStyle("sans-serif", 20))
        // The two escapes form one code point outside the Basic Multilingual Plane; it must add
        // width to "a".
        assertTrue(font.measure("a\uD83D\uDE00") > font.measure("a"))
    }
}
