package controller

import app.core2.App
import diagnostics.DebugFlags

/**
 * The debug panel of debug and beta builds; started and disposed with the HUD.
 */
class DebugPanelController(private val app: App) {
    var isStarted = false
        private set

    fun start() {
        isStarted = DebugFlags.isDebug || DebugFlags.isBeta
    }

    fun dispose() {
        isStarted = false
    }
}
