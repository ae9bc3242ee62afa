/*
 * Shows a dark full-stage background and a replaceable page while a Task2 runs, and fades the
 * whole screen in and out by changing its alpha. A fade registers a tick listener on a
 * DelayedTimer, which moves alpha in a straight line from startAlpha to finishAlpha over
 * fadeIntervalSec. Whether the fade finishes or is cancelled, it reports through fadeFinishHandler
 * (onFadeIn or onFadeOut) and then to the caller's one-shot fadeFinishCallback. Completion is the
 * task's isFinished combined with the page's isComplete; it is checked again on task finish and on
 * page changes, and onCompleteChange fires only when the result flips.
 */
package yo.lib.gl.ui.screen.wait

import text.FontStyle

import time.DelayedTimer

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.gl.display.UiContainer
import rs.lib.mp.pixi.Quad
import rs.lib.mp.task.Task2

import platform.Platform

import signal.Signal

import yo.lib.mp.model.location.LocationManager

class WaitScreen : UiContainer() {
    lateinit var temperatureFontStyle: FontStyle
    lateinit var locationManager: LocationManager
    lateinit var smallFontStyle: FontStyle
    lateinit var mediumFontStyle: FontStyle
    /**
     * Length of one fade; at 0.4 the alpha reaches its target after about 400 ms of ticks.
     */
    var fadeIntervalSec: Float = 0.4f
    var task: Task2? = null
        private set

    var onCompleteChange = Signal<Any?>()
    @JvmField
    var onVisibleChange = Signal<Any?>()
    var isTransparent = false
        private set
    @JvmField
    var onTransparentChange = Signal<Any?>()
    /**
     * True only while the tick listener is registered on the timer.
     */
    private var isFadePending = false
    /**
     * The caller's callback, forwarded by onFadeIn or onFadeOut and cleared before it runs, so it
     * fires at most once.
     */
    private var fadeFinishCallback: FinishCallback? = null
    /**
     * The internal step picked by fadeIn or fadeOut; onFadeFinish clears it before calling, so it
     * also runs once per fade.
     */
    private var fadeFinishHandler: FinishCallback? = null
    private var startAlpha: Float = 0f
    private var finishAlpha: Float = 0f
    private var startMs: Long = 0
    private var timer = DelayedTimer(1)
    private var isComplete: Boolean = false
    var page: WaitScreenPage? = null
        private set
    var progressPage: ProgressWaitPage? = null
        private set

    private val background: Quad = Quad()

    init {
        name = "WaitScreen"
        background.setColor(BACKGROUND)
        background.name = "background"
        addChild(background)
        page = null
    }

    interface FinishCallback {
        fun onFinish(isDone: Boolean)
    }

    private val tick = object : EventDispatcher<Event> {
        override fun onEvent(event: Event) {
            val time = Platform.currentTimeMs()
            // If the clock reads earlier than the start, the fade restarts from now instead of
            // computing a negative ratio.
            if (time < startMs) {
                startMs = time
            }
            var isFinish = false
            // Example: 200 ms into a 0.4 s fade gives r = 200 / 400 = 0.5, so a fade from 1 to 0
            // sets alpha 0.5.
            var r = (time - startMs) / (fadeIntervalSec * 1000)
            // Clamps only once elapsed time exceeds the interval; a tick landing exactly at r = 1
            // sets the final alpha but finishes on the next tick.
            if (r > 1f) {
                r = 1f
                isFinish = true
            }
            val alpha = startAlpha + (finishAlpha - startAlpha) * r
            setAlpha(alpha)
            if (isFinish) {
                completeFade()
            }
        }
    }

    /**
     * Stops the running fade and reports isDone = false to the pending handler; onFadeOut still
     * hides the screen in that case.
     */
    private fun cancelFade() {
        if (isFadePending) {
            timer.stop()
            timer.onTick.remove(tick)
            onFadeFinish(false)
        }
        isFadePending = false
    }

    private fun completeFade() {
        isFadePending = false
        timer.stop()
        timer.onTick.remove(tick)
        onFadeFinish(true)
    }

    private fun fadeTo(alpha: Float) {
        if (isFadePending) {
            cancelFade()
        }
        // Already at the target: reports done at once without starting the timer.
        if (this.alpha == alpha) {
            onFadeFinish(true)
            return
        }
        startMs = System.currentTimeMillis()
        startAlpha = this.alpha
        finishAlpha = alpha
        isFadePending = true
        timer.onTick.add(tick)
        timer.reset()
        timer.start()
    }

    /**
     * Clearing the handler before the call lets a callback start a new fade without having its new
     * handler wiped.
     */
    private fun onFadeFinish(isDone: Boolean) {
        val h = fadeFinishHandler
        fadeFinishHandler = null
        h?.onFinish(isDone)
    }

    /**
     * Keeps the page attached exactly while the screen is visible and has a parent; the early
     * return when both already agree keeps attach() from throwing "Already attached".
     */
    private fun updatePageAttach() {
        if (isDisposed) return
        val isScreenAttached = isVisible && parent != null
        val page = page ?: return
        if (page.isAttached == isScreenAttached) return
        if (!isScreenAttached) {
            page.detach()
            removeChild(page!!)

            return
        }
        addChild(page)
        page.setSize(width, height)
        page.attach()
        invalidate()
    }

    private val onStageResize = object : EventDispatcher<Any?> {
        override fun onEvent(e: Any?) {
            // Hidden screens skip resizing; doContentVisible sizes the screen again when it is
            // shown.
            if (!isVisible) return
            val stage = stage ?: throw IllegalStateException("Required value was null.")
            setSize(stage.width, stage.height)
            apply()
        }
    }

    private val onPageCompleteChange = object : EventDispatcher<Any?> {
        override fun onEvent(e: Any?) {
            validateComplete()
        }
    }

    private val onFadeIn = object : FinishCallback {
        override fun onFinish(isDone: Boolean) {
            val callback = fadeFinishCallback
            fadeFinishCallback = null
            callback?.onFinish(isDone)
        }
    }

    private val onFadeOut = object : FinishCallback {
        override fun onFinish(isDone: Boolean) {
            val callback = fadeFinishCallback
            fadeFinishCallback = null
            callback?.onFinish(isDone)
            // Runs after the callback whatever isDone is, so a cancelled fade-out also hides the
            // screen.
            setVisible(false)
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        if (isContentVisible) {
            val stage = stage ?: throw IllegalStateException("Required value was null.")
            setSize(stage.width, stage.height)
        }
    }

    override fun doLayout() {
        page?.setSize(width, height)
        background.setSize(width, height)
    }

    /**
     * The resize listener is held only while content is visible and is removed on hide; page
     * attachment follows through updatePageAttach.
     */
    protected override fun doContentVisible(value: Boolean) {
        val stage = stage
        if (stage != null) {
            if (value) {
                stage.onResize.add(onStageResize)
                setSize(stage.width, stage.height)
                invalidate()
                apply()
            } else {
                stage.onResize.remove(onStageResize)
            }
        }
        updatePageAttach()
        onVisibleChange.dispatch(null)
    }

    override fun doDispose() {
        // Only a page with no parent is disposed and dropped here.
        with (this.page) {
            if (this != null && this.parent == null) {
                if (!this.isDisposed) {
                    this.dispose()
                }
                this@WaitScreen.page = null
            }
        }
        progressPage = null
        // Unsubscribes from the task so a later finish does not call validateComplete on a
        // disposed screen.
        task?.onFinishSignal?.remove(onTaskFinish)
        timer.stop()
        super.doDispose()
    }

    fun instantFadeOut() {
        setVisible(false)
        setAlpha(0f)
    }

    fun instantFadeIn() {
        setVisible(true)
        setAlpha(1f)
    }

    fun fadeOut(callback: FinishCallback?) {
        if (isFadePending) {
            cancelFade()
        }
        fadeFinishCallback = callback
        fadeFinishHandler = onFadeOut
        // Throws if the screen is not on a stage.
        val stage = stage ?: throw IllegalStateException("Required value was null.")
        val renderer = stage.renderer
        // With a paused renderer the animation is skipped: alpha goes to 0 and onFadeOut runs at
        // once, hiding the screen.
        if (renderer.isPaused()) {
            setAlpha(0f)
            onFadeFinish(true)
        } else {
            fadeTo(0f)
        }
    }

    fun fadeIn(callback: FinishCallback?) {
        if (isFadePending) {
            cancelFade()
        }
        fadeFinishCallback = callback
        fadeFinishHandler = onFadeIn
        // Made visible first so the page is attached and the rising alpha can be seen.
        setVisible(true)
        fadeTo(1f)
    }

    /**
     * Created on first request and reused after that.
     */
    fun requestProgressPage(): ProgressWaitPage {
        var result = progressPage
        if (result == null) {
            result = ProgressWaitPage(this, locationManager)
            progressPage = result
        }
        return result
    }

    fun setPage(value: WaitScreenPage) {
        if (page === value) return
        // The old page stops reporting completion and is detached if attached; the new page is
        // attached only when updatePageAttach finds the screen visible and parented.
        if (page != null) {
            val page = page ?: return
            page.onCompleteChange.remove(onPageCompleteChange)
            if (page.isAttached) {
                page.detach()
                removeChild(page)
            }
        }
        value.onCompleteChange.add(onPageCompleteChange)
        page = value
        updatePageAttach()
    }

    override fun getAlpha(): Float {
        return super.getAlpha()
    }

    override fun setAlpha(alpha: Float) {
        var alpha = alpha
        // Scales every alpha by 0.8, so even full opacity becomes 0.8 and the screen always counts
        // as transparent.
        if (DEBUG_TRANSPARENT) {
            alpha *= 0.8f
        }
        // Any alpha other than fully opaque counts as transparent
        val isTransparent = alpha != 1f
        if (this.isTransparent != isTransparent) {
            this.isTransparent = isTransparent
            onTransparentChange.dispatch(null)
        }
        super.setAlpha(alpha)
    }

    private fun validateComplete() {
        // Precondition: a task must already be set, so a page completion change before setTask
        // throws here.
        val task = this.task ?: throw IllegalStateException("Required value was null.")
        var isComplete = task.isFinished
        if (page != null) {
            // Example: a finished task with a page whose isComplete is false gives false, and the
            // screen stays incomplete.
            isComplete = isComplete and page!!.isComplete
        }
        if (this.isComplete == isComplete) return
        this.isComplete = isComplete
        onCompleteChange.dispatch(null)
    }

    /**
     * Passing null throws unless the current task is already null, because the identity check
     * returns first.
     */
    fun setTask(value: Task2?) {
        val task = this.task
        if (task === value) return
        if (value == null) throw IllegalStateException("Required value was null.")
        if (this.task != null) {
            val onFinishSignal = this.task?.onFinishSignal
            onFinishSignal?.remove(onTaskFinish)
        }
        val previousTask = this.task
        this.task = value
        // The page hears about the new task before this screen subscribes to it and checks
        // completion again.
        page?.onTaskChange(value, previousTask)
        value.onFinishSignal.add(onTaskFinish)
        validateComplete()
    }

    private val onTaskFinish = object : EventDispatcher<Event> {
        override fun onEvent(event: Event) {
            validateComplete()
        }
    }

    companion object {
        private const val BACKGROUND = 0x142637
        var DEBUG_TRANSPARENT = false
    }

    /** Shows the screen (at once with [force], else fading in) for the started [task]; it fades out when the task finishes. */
    fun show(task: Task2, force: Boolean) {
        setTask(task)
        // A one-shot listener fades the screen out when the task finishes, but only if it is still
        // visible and not disposed.
        task.onFinishSignal.addOnce(EventDispatcher<Event> { if (isVisible && !isDisposed) fadeOut(null) })
        // A task that has already finished never shows the screen.
        if (task.isFinished) return
        if (force) instantFadeIn() else fadeIn(null)
    }
}
