/*
 * Lays out a CrumbBar 200 pixels wide on a stage with density 1 and a theme that adds nothing. The
 * test sets six crumbs and then three, checking that the child count follows the count downward
 * and that the remaining three sit centred.
 */
package yo.lib.gl.ui.crumbBar

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.gl.ui.ControlTheme
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.Texture

@RunWith(RobolectricTestRunner::class)
class CrumbBarTest {
    @Test
    fun fewerPagesDropTheExtraCrumbsAndAnOddCountIsCentred() {
        val stage = Stage(Renderer())
        stage.uiManager.setDensity(1f)
        stage.uiManager.setTheme(object : ControlTheme() {
            override fun doDispose() {}
        })
        val bar = CrumbBar()
        bar.setCrumbTexture(Texture(8, 8))
        bar.setSelectedCrumbTexture(Texture(8, 8))
        stage.addChild(bar)
        bar.setWidth(200f)
        bar.setCount(6)
        bar.validate()
        assertEquals(6, bar.children.size)

        bar.setCount(3)
        bar.validate()
        // Validation must remove the three extra crumbs, not just hide them.
        assertEquals(3, bar.children.size)
        // Three crumbs 16 apart around the middle (100): centres at 84, 100 and 116.
        val centres = bar.children.map { it.x + it.width / 2 }.sorted()
        // Centres are taken as x plus half the width and then sorted, so the order of the children
        // does not matter. The odd middle crumb lands exactly on 100, half of the 200-pixel width.
        assertEquals(listOf(84f, 100f, 116f), centres)
    }
}
