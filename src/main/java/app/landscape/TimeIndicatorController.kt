package app.landscape

import yo.lib.gl.ui.TimeIndicator

/**
 * The clock under the time bar; it shows the app moment's time and hides outside view mode 0.
 */
class TimeIndicatorController(private val screen: HudScreen) {
    private val view = TimeIndicator(screen.app.glModel.getMomentModel().moment)

    fun getView(): TimeIndicator = view

    fun updateViewMode() {
        view.setVisible(screen.viewMode == 0)
        screen.invalidate()
    }
}
