package state

import app.core2.App

/** Keeps what the user looks at (a day or time away from now) so the screen returns to it after a restart. */
class StateSaver {
    companion object {
        @JvmField
        val instance = StateSaver()
    }

    fun save(app: App) {
        val saved = app.savedMoment
        if (!app.isPreloadStarted || app.isPreloading || app.isDisposing) return
        val moment = app.glModel.locationModel.moment
        if (moment.isLive()) {
            saved.localDay = 0L
            saved.localTime = 0L
        } else {
            saved.localDay = moment.getLocalDay()
            saved.localTime = moment.getLocalTimeMs() - moment.getLocalDay()
        }
    }
}
