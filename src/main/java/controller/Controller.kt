package controller

import app.core2.App

/** Owns the main screen's controllers for as long as the app's view lives. */
class Controller(val app: App) {
    var isDisposed = false
        private set

    fun dispose() {
        isDisposed = true
    }
}
