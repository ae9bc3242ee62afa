package data

import app.core2.App
import common.BuildConfig

/** Switches the screen into the store-screenshot mode (debug menu). */
class DataController(val app: App) {
    fun openStoreShots() {
        BuildConfig.isStoreShotMode = true
        app.updateLandscape(true)
    }
}
