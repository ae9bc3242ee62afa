package yo.lib.gl.ui.forecastPanel

import rs.lib.mp.pixi.Sprite
import yo.lib.mp.gl.core.CoreStage

/**
 * The focus frame around the selected day tile (TV and keyboard); ForecastPanel shows it while the
 * panel or a tile has focus.
 */
class DayOutline(private val panel: ForecastPanel) : Sprite(CoreStage.threadInstance.uiAtlas.getTexture("round-rect")) {
    fun update() {
        val tile = panel.getSelectedTile()
        isVisible = tile != null
        if (tile == null) return
        val container = panel.getTileContainer()
        setX(container.x + tile.x)
        setY(tile.y)
        setSize(tile.width, tile.height)
    }
}
