package app.ui.theme

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.task.CallbackTask
import rs.lib.mp.task.Task2
import yo.lib.gl.ui.screen.wait.WaitScreen
import yo.lib.mp.model.YoModel

/**
 * Drives the wait screen over the stage: it is shown while the preload or a task given to [runTask]
 * runs, and fades out when that task has finished.
 */
class WaitScreenController(val renderer: Renderer) {
    var name: String? = null
    val waitScreen = WaitScreen()
    var isStarted = false
        private set

    init {
        waitScreen.locationManager = YoModel.locationManager
    }

    /** What the screen waits for until a task is run under it: the app's start. */
    private val startTask = CallbackTask().also { it.name = "start" }

    /** Shows the screen waiting for the app's start (the preload fades it out when done). */
    fun start() {
        isStarted = true
        startTask.start()
        waitScreen.setTask(startTask)
    }

    /**
     * Starts [task] under the wait screen. With [force] the screen shows at once; otherwise it fades
     * in, unless the task has already finished when it returns from start.
     */
    fun runTask(task: Task2, force: Boolean) {
        if (startTask.isRunning) startTask.done()
        waitScreen.setTask(task)
        task.onFinishSignal.addOnce(EventListener<Event> {
            if (waitScreen.isVisible && !waitScreen.isDisposed) waitScreen.fadeOut(null)
        })
        task.start()
        if (task.isFinished) return
        if (force) waitScreen.instantFadeIn() else waitScreen.fadeIn(null)
    }
}
