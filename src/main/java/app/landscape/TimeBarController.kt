package app.landscape

import yo.lib.gl.ui.timeBar.TimeBar

/**
 * Puts the time bar of the app's moment on the HUD; dragging along it moves the moment's time.
 */
class TimeBarController(screen: HudScreen) {
    private val timeBar = TimeBar(screen.app.glModel.getMomentModel())

    fun getView(): TimeBar = timeBar

    fun getTimeBar(): TimeBar = timeBar
}
