package app.landscape

import rs.lib.mp.gl.ui.Control

/**
 * Pull-to-refresh on the landscape: owns the PullUpdateController and its indicator.
 */
class RefreshSwitchController(screen: HudScreen) {
    private val controller = PullUpdateController(screen)

    fun getView(): Control = controller.getView()

    fun layout(x: Float, y: Float) = controller.setTouchOffset(x, y)

    fun dispose() = controller.dispose()
}
