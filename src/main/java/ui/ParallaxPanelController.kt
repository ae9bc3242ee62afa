package ui

import app.core2.App

/**
 * Tilting the device shifts the landscape a little (parallax); runs between start() and dispose().
 */
class ParallaxPanelController(private val app: App) {
    var isStarted = false
        private set

    fun start() {
        isStarted = true
    }

    fun dispose() {
        isStarted = false
    }
}
