package app.landscape

import rs.lib.mp.gl.ui.Control

/**
 * Owns the precipitation chance label of the HUD.
 */
class PrecipitationChanceController(screen: HudScreen) {
    private val button = PrecipitationChanceButton(screen)

    fun getView(): Control = button.getView()

    fun updateViewMode() = button.refresh()

    fun dispose() = button.dispose()
}
