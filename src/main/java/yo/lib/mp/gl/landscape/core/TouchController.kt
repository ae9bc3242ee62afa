package yo.lib.mp.gl.landscape.core

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal
import rs.lib.mp.pixi.Point
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.ScaleEvent
import rs.lib.mp.pixi.Stage
import kotlin.math.abs
import kotlin.math.max
import locale.RtlConfig
import time.TimeUtil
import yo.lib.mp.model.landscape.LandscapeTransform

/** Touch handling of the landscape area; runs while the container is on stage. */
class TouchController(private val container: LandscapeContainer) {
    var isStarted = false
        private set

    val isEnabled: Boolean
        get() = isStarted && container.context.controller.isEnabled

    fun start() {
        isStarted = true
        listenedStage = container.stage?.also { it.onMotion.add(onMotion); it.onScale.add(onScale) }
    }

    fun stop() {
        isStarted = false
        listenedStage?.onMotion?.remove(onMotion)
        listenedStage?.onScale?.remove(onScale)
        listenedStage = null
        swiping = false
        dragging = false
        isDown = false
    }

    /**
     * Vertical swipes over the landscape (touches no HUD control took): start, each move and the
     * end, carrying the pointer event; [getSwipeOrigin] is where the finger went down.
     */
    @JvmField val onSwipeStart = EventSignal<Event>()
    @JvmField val onSwipeMove = EventSignal<Event>()
    @JvmField val onSwipeEnd = EventSignal<Event>()
    private val swipeOrigin = Point()
    private var swiping = false
    private var dragging = false
    private var dragX = 0f
    private var isDown = false
    private var listenedStage: Stage? = null

    fun getSwipeOrigin() = swipeOrigin

    fun isSwiping() = swiping

    private val onMotion = EventListener<RsMotionEvent> { e ->
        if (e.isDown) {
            isDown = true
            swipeOrigin.x = e.x
            swipeOrigin.y = e.y
            return@EventListener
        }
        if (!isDown) return@EventListener
        if (e.isMove) {
            if (!swiping && !dragging) {
                val dx = abs(e.x - swipeOrigin.x)
                val dy = abs(e.y - swipeOrigin.y)
                // A move counts as a vertical swipe once it passes the slop more up or down than
                // sideways, and as a drag of the time once it passes it more sideways.
                if (max(dx, dy) < SWIPE_SLOP_DP * (container.stage?.uiManager?.scale ?: 1f) || dx == dy) return@EventListener
                if (dy > dx) {
                    swiping = true
                    onSwipeStart.dispatch(e)
                } else {
                    dragging = true
                    dragX = swipeOrigin.x
                    onDragStart.dispatch(e)
                }
            }
            if (swiping) onSwipeMove.dispatch(e) else dragTime(e.x)
            return@EventListener
        }
        if (e.isUp) {
            isDown = false
            if (swiping) {
                swiping = false
                onSwipeEnd.dispatch(e)
            }
            if (dragging) {
                dragging = false
                onDragEnd.dispatch(e)
            }
        }
    }

    /** A pinch zooms the landscape's view (not below its cover size); the view is transforming until the pinch ends. */
    private val onScale = EventListener<ScaleEvent> { e ->
        val view = container.landscape.view
        val t = view.transform ?: return@EventListener
        if (!view.isReadyToTransform) return@EventListener
        view.isTransforming = e.phase != 2
        if (e.phase == 0) view.assignTransform(LandscapeTransform(t.x, t.y, max(1f, t.scale * e.scaleFactor)))
    }

    /**
     * The stage's width spans a day: a finger moving right (left when right-to-left) moves
     * [LandscapeContainer.timeMoment] forward.
     */
    private fun dragTime(x: Float) {
        val width = container.stage?.width ?: return
        val moment = container.timeMoment
        val dt = ((x - dragX) / width * TimeUtil.DAY).toLong()
        moment.setLocalTime(moment.getLocalTimeMs() + if (RtlConfig.isRtl) -dt else dt)
        moment.apply()
        dragX = x
    }

    companion object {
        const val SWIPE_SLOP_DP = 8f
    }

    /** Told when a drag over the landscape (a time swipe) starts and when it ends. */
    @JvmField
    val onDragStart = rs.lib.mp.event.EventSignal<rs.lib.mp.event.Event>()
    @JvmField
    val onDragEnd = rs.lib.mp.event.EventSignal<rs.lib.mp.event.Event>()
}
