package rs.lib.mp.pixi

import android.os.SystemClock
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventSignal
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.thread.ThreadManager

/**
 * Renders the stage frame by frame on its thread. This one draws nothing: a frame lays out the
 * invalid controls, fires [onFrame] and walks the visible tree calling each object's doRender.
 * [start] runs a frame every 16 ms of the thread's clock until paused or disposed.
 */
open class Renderer @JvmOverloads constructor(
    @JvmField val name: String = "renderer",
    open val threadController: ThreadController = ThreadManager.getController()
) {
    var stage: Stage? = null
        internal set

    val textureManager = TextureManager(this)
    val onFrame = EventSignal<Event>()
    val contextRestoredSignal = EventSignal<Event>()
    val pausedRenderSignal = EventSignal<Event>()
    val surfaceCreatedSignal = EventSignal<Event>()

    private var paused = false

    /** Callers read it both as a property and as a function. */
    val isPaused: Boolean
        @JvmName("isPausedProp") get() = paused

    fun isPaused(): Boolean = paused
    var isDisposed = false
        private set
    var isFirstFrameDrawn = false
        private set
    var frameCount = 0L
        private set
    var maxTextureSize = 4096
    var quality = 0

    private var drawCount = 0
    private var lastFrameMs = 0L
    private var fps = 0f
    private val frameEvent = Event("frame")
    private var started = false
    private val frame = Runnable { onFrameTick() }

    fun start() {
        if (started) return
        started = true
        threadController.post(frame)
    }

    private fun onFrameTick() {
        if (isDisposed || !started) return
        render(SystemClock.uptimeMillis())
        threadController.postDelayed(frame, 16)
    }

    /** Runs [f] on the renderer's thread, later. */
    fun post(f: () -> Unit) = threadController.post(f)
    fun invokeLater(r: Runnable) = threadController.post(r)
    fun invokeLater(a: m6.Action) = threadController.post(Runnable { a.run() })
    fun queueEvent(f: () -> Unit) = threadController.post(f)

    open fun setPaused(value: Boolean) {
        if (paused == value) return
        paused = value
        pausedRenderSignal.dispatch(Event("paused"))
    }

    fun getFps(): Float = fps
    fun getDrawCount(): Int = drawCount
    fun getQuadCount(): Int = drawCount
    fun getTextureMemory(): Long = 0

    /** One frame at time [nowMs]; skipped while paused. */
    open fun render(nowMs: Long) {
        if (paused || isDisposed) return
        val stage = stage ?: return
        if (lastFrameMs != 0L && nowMs > lastFrameMs) fps = 1000f / (nowMs - lastFrameMs)
        lastFrameMs = nowMs
        stage.uiManager.validate()
        onFrame.dispatch(frameEvent)
        drawCount = 0
        draw(stage)
        frameCount++
        isFirstFrameDrawn = true
    }

    private fun draw(o: DisplayObject) {
        if (!o.isVisible) return
        o.updateWorldTransform()
        o.doRender(o._worldTransform)
        drawCount++
        if (o is DisplayObjectContainer) for (c in o.children.toTypedArray()) draw(c)
    }

    open fun dispose() {
        if (isDisposed) return
        isDisposed = true
        started = false
        threadController.cancel(frame)
        stage?.dispose()
        onFrame.removeAll()
    }

    private val shaders = ShaderManager()

    fun shaderManager(): ShaderManager = shaders

    /** Runs GL work (texture uploads) on the renderer's thread. */
    val executor: ThreadController
        get() = threadController
}
