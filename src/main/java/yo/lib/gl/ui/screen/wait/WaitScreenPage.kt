package yo.lib.gl.ui.screen.wait

import rs.lib.mp.event.EventSignal
import rs.lib.mp.gl.display.UiContainer
import rs.lib.mp.task.Task2

open class WaitScreenPage(@JvmField protected var screen: WaitScreen) : UiContainer() {
    var onCompleteChange = EventSignal<Any?>()
    var isAttached: Boolean = false
        protected set
    /**
     * Defaults to true, so a page without progress of its own never holds back the screen's
     * completion.
     */
    var isComplete: Boolean = true
        set(value) {
            if (field == value) return
            field = value
            onCompleteChange.dispatch(null)
        }

    fun attach() {
        // Attaching twice throws, while detaching when already detached is ignored.
        if (isAttached) throw IllegalStateException("Already attached")
        doAttach()
        // Set only after doAttach returns; detach clears it before doDetach runs.
        isAttached = true
    }


    /**
     * Override this method to add your children
     */
    protected open fun doAttach() {
    }

    fun detach() {
        if (!isAttached) {
            return
        }
        isAttached = false
        doDetach()
    }

    /**
     * Override this method if you need to remove stuff from the tree
     */
    protected open fun doDetach() {
    }

    fun onTaskChange(value: Task2?, previousTask: Task2?) {
        doTaskChange(value, previousTask)
    }

    /**
     * Override to handle new task changes
     */
    protected open fun doTaskChange(value: Task2?, previousTask: Task2?) {

    }
}
