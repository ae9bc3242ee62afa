package core

import m6.Action
import rs.lib.mp.task.Task2

/** Access to something that is ready once [task] has finished: [load] starts it once and runs the action when ready. */
class AsyncAccess(@JvmField val task: Task2) {
    val isLoaded: Boolean
        get() = task.isFinished && task.error == null

    fun load(action: Action?) {
        if (task.isFinished) {
            action?.run()
            return
        }
        if (action != null) task.onFinishSignal.addOnce { action.run() }
        if (!task.isRunning) task.start()
    }
}
