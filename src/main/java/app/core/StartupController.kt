package app.core

/** Runs once the model has loaded: restores the random-landscape state kept in the options. */
class StartupController {
    var isStarted = false
        private set

    fun start() {
        isStarted = true
        YoHost.getInstance().landscapeManager.loadState()
    }
}
