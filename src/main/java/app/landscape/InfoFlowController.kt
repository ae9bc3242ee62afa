package app.landscape

import rs.lib.mp.gl.ui.Control

/**
 * Owns the info flow column under the HUD panel.
 */
class InfoFlowController(screen: HudScreen) {
    private val panel = InfoFlowPanel(screen)

    fun getView(): Control = panel.infoFlowWidget

    fun layout(top: Float) = panel.layoutWidgets(top)

    fun updateViewMode() = panel.refreshVisibility()

    fun dispose() = panel.dispose()
}
