package app.landscape

import rs.lib.mp.event.EventListener
import yo.lib.gl.ui.forecastPanel.ForecastPanel
import yo.lib.mp.model.YoModel

/**
 * Puts the forecast strip on the HUD and keeps its moment and the app's moment in step: a tap on a
 * day tile moves the app's moment to that day, and time travel elsewhere moves the selection. Days
 * past the licence's limited day count show the lock.
 */
class ForecastPanelController(private val screen: HudScreen) {
    private val momentModel = screen.app.glModel.getMomentModel()
    private val view = ForecastPanel(momentModel.location)
    private var syncing = false

    private val panelMomentListener = EventListener<Any?> { copyMoment(view.getMoment(), momentModel.moment) }
    private val appMomentListener = EventListener<Any?> { copyMoment(momentModel.moment, view.getMoment()) }
    private val licenseListener = EventListener<Any?> { updateLimitedDays() }

    init {
        copyMoment(momentModel.moment, view.getMoment())
        view.getMoment().onChange.add(panelMomentListener)
        momentModel.moment.onChange.add(appMomentListener)
        YoModel.licenseManager.onChange.add(licenseListener)
        updateLimitedDays()
    }

    private fun copyMoment(from: rs.lib.mp.time.Moment, to: rs.lib.mp.time.Moment) {
        if (syncing) return
        syncing = true
        try {
            to.assign(from)
            to.apply()
        } finally {
            syncing = false
        }
    }

    private fun updateLimitedDays() {
        val count = YoModel.licenseManager.getLimitedDaysCount()
        screen.threadController.post { if (!view.isDisposed) view.setLimitedDayCount(count) }
    }

    fun getView(): ForecastPanel = view

    fun dispose() {
        view.getMoment().onChange.remove(panelMomentListener)
        momentModel.moment.onChange.remove(appMomentListener)
        YoModel.licenseManager.onChange.remove(licenseListener)
    }
}
