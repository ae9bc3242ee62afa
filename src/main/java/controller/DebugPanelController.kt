package controller

import app.core2.App
import common.BuildConfig

/**
 * The debug panel of debug and beta builds; started and disposed with the HUD.
 */
class DebugPanelController(private val app: App) {
    var isStarted = false
        private set

    fun start() {
        isStarted = BuildConfig.isDebug || BuildConfig.isBeta
    }

    fun dispose() {
        isStarted = false
    }
}
