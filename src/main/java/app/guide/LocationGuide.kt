package app.guide

import android.app.Activity
import android.content.Context
import app.core2.App
import app.landscape.organizer.MainFragment
import rs.lib.mp.event.EventSignal

/**
 * Base of the startup guides (tutorials, promos, dialogs). [GuideController] keeps at most one
 * current and starts it; the host forwards pause/resume and touches; the guide ends once, by
 * [finish] ([complete], [dismiss]) or [cancel], which tells [finishEvent] listeners; [dispose]
 * releases it (cancelling it first when still running). Subclasses hook in through the do* methods.
 */
abstract class LocationGuide(@JvmField val controller: GuideController) {
    @JvmField val host = controller
    @JvmField val finishEvent = EventSignal<LocationGuide>()
    @JvmField var isRunning = false
    @JvmField var finished = false
    @JvmField var isCancelled = false
    @JvmField var paused = false
    @JvmField var disposed = false
    @JvmField var isDisposing = false
    /**
     * True when the host tells the guide each time it is shown ([resume]) and hidden ([pause]);
     * a guide that waits for a show then starts from the show, otherwise from its start.
     */
    @JvmField var active = false
    @JvmField var canStart = true
    /** Started by another guide rather than by the controller. */
    @JvmField var isNested = false
    @JvmField var fromNotification = false
    @JvmField var forced = false
    @JvmField var autoStarted = false

    val isFinished get() = finished
    fun isDisposed() = disposed
    fun isStopped() = finished || disposed

    fun getHost(): MainFragment = controller.host
    fun getApp(): App = controller.host.appController
    fun getContext(): Context = controller.host.requireContext()
    fun activity(): Activity = controller.host.requireActivity()

    fun start() {
        check(!isRunning && !finished) { "start(): running=$isRunning, finished=$finished" }
        isRunning = true
        doStart()
    }

    fun pause() {
        if (paused) return
        paused = true
        if (isRunning) doPause()
    }

    fun resume() {
        if (!paused) return
        paused = false
        if (isRunning) doResume()
    }

    fun viewTouch() {
        if (isRunning) doViewTouch()
    }

    fun reset() = doReset()

    fun finish() {
        if (finished) return
        finished = true
        isRunning = false
        doFinish()
        onStop()
        onFinish()
        controller.clearGuideIfCurrent(this)
        finishEvent.dispatch(this)
    }

    /** The guide reached its goal. */
    fun complete() = finish()

    /** The user closed the guide. */
    fun dismiss() = finish()

    fun cancel() {
        if (finished) return
        isCancelled = true
        finish()
    }

    fun dispose() {
        if (disposed) return
        isDisposing = true
        if (!finished) cancel()
        doDispose()
        finishEvent.removeAll()
        disposed = true
        isDisposing = false
    }

    protected open fun doStart() {}
    protected open fun doFinish() {}
    protected open fun doDispose() {}
    protected open fun doPause() {}
    protected open fun doResume() {}
    protected open fun doViewTouch() {}
    protected open fun doReset() {}
    /** Runs when the guide ends, finished or cancelled ([isCancelled] tells which). */
    protected open fun onStop() {}
    protected open fun onFinish() {}
}
