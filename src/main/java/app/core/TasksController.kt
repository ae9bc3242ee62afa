package app.core

/** Runs when the options have stayed unchanged for a while: writes out state left pending. */
class TasksController {
    fun start() {
        YoHost.getInstance().landscapeManager.saveIfPending()
    }
}
