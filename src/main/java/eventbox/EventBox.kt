package eventbox

import app.core2.App

/**
 * Box for seasonal events shown over the HUD; lives as long as the HUD.
 */
class EventBox(private val app: App) {
    var isDisposed = false
        private set

    fun dispose() {
        isDisposed = true
    }
}
