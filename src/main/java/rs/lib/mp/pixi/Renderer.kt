package rs.lib.mp.pixi

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventSignal

/**
 * Renders the stage frame by frame. This one draws nothing: a frame brings the world transforms
 * up to date, fires [onFrame] and walks the visible tree calling each object's doRender.
 */
open class Renderer(@JvmField val name: String = "renderer") {
    var stage: Stage? = null
        internal set

    val onFrame = EventSignal<Event>()
    val contextRestoredSignal = EventSignal<Event>()
    val pausedRenderSignal = EventSignal<Event>()
    val surfaceCreatedSignal = EventSignal<Event>()

    var isPaused = false
        private set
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

    open fun setPaused(value: Boolean) {
        if (isPaused == value) return
        isPaused = value
        pausedRenderSignal.dispatch(Event("paused"))
    }

    fun getFps(): Float = fps
    fun getDrawCount(): Int = drawCount
    fun getQuadCount(): Int = drawCount
    fun getTextureMemory(): Long = 0

    /** One frame at time [nowMs]; skipped while paused. */
    open fun render(nowMs: Long) {
        if (isPaused || isDisposed) return
        val stage = stage ?: return
        if (lastFrameMs != 0L && nowMs > lastFrameMs) fps = 1000f / (nowMs - lastFrameMs)
        lastFrameMs = nowMs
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
        stage?.dispose()
        onFrame.removeAll()
    }
}
