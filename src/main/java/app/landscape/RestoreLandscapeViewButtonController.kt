package app.landscape

import rs.lib.gl.ui.Button

/**
 * Owns the "Restore view" button; it slides in from the left edge after the landscape is panned or
 * zoomed.
 */
class RestoreLandscapeViewButtonController(screen: HudScreen) {
    private val controller = RestoreViewController(screen)

    fun getView(): Button = controller.getHud()

    fun layout(shownX: Float, hiddenX: Float) {
        controller.setShownX(shownX.toInt())
        controller.setHiddenX(hiddenX.toInt())
    }

    fun updateViewMode() = controller.showInstantly()

    fun dispose() = controller.dispose()
}
