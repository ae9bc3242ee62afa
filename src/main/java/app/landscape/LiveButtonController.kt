/*
 * Shows a "Live" button that brings the app's moment back to now. The button is visible only while
 * the moment is not live and the screen is in view mode 0. This is checked again on every moment
 * change and on each updateViewMode call.
 */
package app.landscape

import locale.RtlConfig
import rs.lib.gl.ui.Button
import rs.lib.mp.event.EventListener

/**
 * The "Live" button: shown while the app moment is away from now; a tap brings it back to live.
 */
class LiveButtonController(private val screen: HudScreen) {
    private val moment = screen.app.glModel.getMomentModel().moment
    private val button = Button()
    private val momentListener = EventListener<Any?> { update() }

    init {
        button.name = "yo-live-button"
        button.setText(RtlConfig.translate("Live"))
        button.onAction.add(EventListener<Any?> { moment.goLive(); moment.apply() })
        moment.onChange.add(momentListener)
        update()
    }

    private fun update() {
        val visible = !moment.isLive() && screen.viewMode == 0
        // Unchanged visibility returns early, so the screen is invalidated only when the button
        // appears or disappears.
        if (button.isVisible == visible) return
        button.setVisible(visible)
        screen.invalidate()
    }

    fun getView(): Button = button

    fun updateViewMode() = update()

    fun dispose() {
        moment.onChange.remove(momentListener)
    }
}
