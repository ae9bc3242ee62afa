package rs.lib.gl.ui

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.RsMotionEvent
import time.Ticker
import kotlin.math.abs
import kotlin.math.roundToInt

/** A swipe begins (isTap: the finger went up without moving) or ends. */
class SwipeEvent(type: String, @JvmField val isTap: Boolean = false) : Event(type)

/**
 * Turns drags on an attached display object into a position along one axis. Two modes:
 * - states (setStateCount > 0): the position runs from 0 (state 0) to -range (last state); a
 *   release snaps to the nearest state (onSwipeStart / onSwipeMove / onSwipeEnd);
 * - cells or pages: scrollX runs over cellCount cells of cellWidth; a release snaps to a cell
 *   (onScrollX, onIndexChange).
 * Moves animate on a frame ticker.
 */
class SwipeController {
    @JvmField val onSwipeStart = EventSignal<Event>()
    @JvmField val onSwipeMove = EventSignal<Event>()
    @JvmField val onSwipeEnd = EventSignal<Event>()
    @JvmField val onScrollX = EventSignal<Event>()
    @JvmField val onIndexChange = EventSignal<Event>()
    @JvmField val scrollXChange = onScrollX
    @JvmField val indexChange = onIndexChange
    @JvmField val onSwipe = onSwipeStart
    @JvmField var flingEnabled = true
    @JvmField var snapToCells = true
    @JvmField var inertiaEnabled = false
    @JvmField var bounceEnabled = false

    private var axis = 0
    private var direction = 0
    private var stateCount = 0
    private var state = 0
    private var range = 0f
    private var offset = 0f
    private var flingThreshold = 0f
    private var shadowHeight = 0f
    private var margin = 0f
    private var cellCount = 0
    private var cellWidth = 0f
    private var pageCellCount = 1
    private var viewportWidth = 0f
    private var minIndex = 0
    private var step = 1
    private var spacing = 0f
    private var index = 0
    private var position = 0f
    private var target: DisplayObject? = null
    private var downAt = Float.NaN
    private var downPosition = 0f
    private var swiping = false
    private var lastDelta = 0f
    private var animationTo = Float.NaN
    private var onAnimationEnd: (() -> Unit)? = null
    private val ticker = Ticker()
    private val tickListener = EventListener<Event> { tick() }
    private val motionListener = EventListener<RsMotionEvent> { onMotion(it) }

    init {
        ticker.onTick.add(tickListener)
    }

    private val isStateMode get() = stateCount > 0
    private val isVertical get() = axis == 1

    fun setAxis(value: Int) { axis = value }
    fun setDirection(value: Int) { direction = value }
    fun setStateCount(value: Int) { stateCount = value }
    fun getState() = state
    fun setRange(value: Float) { range = value }
    fun getRange() = range
    fun setOffset(value: Float) { offset = value; if (!isStateMode) setScroll(position, false) }
    fun setFlingThreshold(value: Float) { flingThreshold = value }
    fun getShadowHeight() = shadowHeight
    fun setShadowHeight(value: Float) { shadowHeight = value }
    fun getPosition() = position
    fun setMargin(value: Float) { margin = value }
    fun setCellCount(value: Int) { cellCount = value }
    fun setCellWidth(value: Float) { cellWidth = value }
    fun setPageCellCount(value: Int) { pageCellCount = value }
    fun setViewportWidth(value: Float) { viewportWidth = value }
    fun setMinIndex(value: Int) { minIndex = value }
    fun setStep(value: Int) { step = value }
    fun setSpacing(value: Float) { spacing = value }
    fun setPageWidth(value: Float) { cellWidth = value + spacing; viewportWidth = value }
    fun setPageCount(value: Int) { cellCount = value }
    fun getIndex() = index

    fun getScrollX() = position + offset

    fun attach(o: DisplayObject) {
        detach()
        target = o
        o.onMotion.add(motionListener)
    }

    fun detach() {
        target?.onMotion?.remove(motionListener)
        target = null
    }

    fun dispose() {
        detach()
        ticker.stop()
        ticker.onTick.remove(tickListener)
    }

    /** Moves to the position of the state; onSwipeEnd follows when there. */
    fun snapToState(i: Int) {
        state = i.coerceIn(0, maxOf(0, stateCount - 1))
        animateTo(statePosition(state)) { onSwipeEnd.dispatch(SwipeEvent("end")) }
    }

    fun animateToPosition(p: Float) {
        animateTo(p) { onSwipeEnd.dispatch(SwipeEvent("end")) }
    }

    /** Reapplies the state's position after a range change. */
    fun update() {
        if (isStateMode && !swiping) setPosition(statePosition(state))
    }

    fun setIndex(i: Int) {
        val value = i.coerceIn(minIndex, maxIndex())
        setScroll(-value * cellWidth, false)
        setIndexValue(value)
    }

    fun swipeToIndex(i: Int) {
        val value = i.coerceIn(minIndex, maxIndex())
        animateTo(scrollFor(value)) { setIndexValue(value) }
    }

    fun resetScroll() = setIndex(minIndex)

    /** -1 when cell i is left of the view, 1 when right of it, 0 when it shows whole. */
    fun findRevealDirection(i: Int): Float {
        val x = i * cellWidth + position + offset
        return when {
            x < 0 -> -1f
            x + cellWidth > viewportWidth + 0.5f -> 1f
            else -> 0f
        }
    }

    private fun maxIndex() = maxOf(minIndex, cellCount - maxOf(1, pageCellCount))

    private fun scrollFor(i: Int) = -i * cellWidth

    private fun statePosition(i: Int) = if (stateCount <= 1) 0f else -range * i / (stateCount - 1)

    private fun setIndexValue(value: Int) {
        if (index == value) return
        index = value
        onIndexChange.dispatch(Event("indexChange"))
    }

    private fun setPosition(p: Float) {
        position = p
        if (isStateMode) onSwipeMove.dispatch(Event("move")) else onScrollX.dispatch(Event("scrollX"))
    }

    private fun setScroll(p: Float, bounded: Boolean) {
        var value = p
        if (bounded || !bounceEnabled) value = value.coerceIn(scrollFor(maxIndex()) - margin, margin)
        setPosition(value)
    }

    private fun coord(e: RsMotionEvent) = if (isVertical) e.y else e.x

    private fun onMotion(e: RsMotionEvent) {
        when {
            e.isDown -> {
                stopAnimation()
                downAt = coord(e)
                downPosition = position
                swiping = false
            }
            e.isMove && !downAt.isNaN() -> {
                val delta = coord(e) - downAt
                if (!swiping && abs(delta) > TOUCH_SLOP) {
                    swiping = true
                    if (isStateMode) onSwipeStart.dispatch(SwipeEvent("start"))
                }
                if (swiping) {
                    lastDelta = delta
                    if (isStateMode) setPosition((downPosition + delta).coerceIn(-range, 0f))
                    else setScroll(downPosition + delta, false)
                }
            }
            e.isUp && !downAt.isNaN() -> {
                downAt = Float.NaN
                if (!swiping) {
                    if (isStateMode && e.isUp && !e.isCancel) {
                        onSwipeStart.dispatch(SwipeEvent("start", true))
                        onSwipeEnd.dispatch(SwipeEvent("end"))
                    }
                    return
                }
                swiping = false
                release()
            }
            else -> return
        }
        e.consumed = true
    }

    private fun release() {
        if (isStateMode) {
            var i = if (stateCount <= 1) 0 else ((-position / range) * (stateCount - 1)).roundToInt()
            // A fling past the threshold moves one state in its direction.
            if (flingEnabled && abs(lastDelta) > flingThreshold && flingThreshold > 0) i = state + if (lastDelta < 0) 1 else -1
            snapToState(i)
            return
        }
        if (!snapToCells || cellWidth <= 0) return
        var i = (-position / cellWidth).roundToInt()
        if (flingEnabled && abs(lastDelta) > cellWidth / 3) i = index + (if (lastDelta < 0) step else -step)
        swipeToIndex(i)
    }

    private fun animateTo(p: Float, done: () -> Unit) {
        animationTo = p
        onAnimationEnd = done
        ticker.start()
    }

    private fun stopAnimation() {
        animationTo = Float.NaN
        onAnimationEnd = null
        ticker.stop()
    }

    private fun tick() {
        if (animationTo.isNaN()) return
        val d = animationTo - position
        // Covers 30 % of the remaining way per frame and lands once within half a pixel.
        if (abs(d) < 0.5f) {
            setPosition(animationTo)
            val done = onAnimationEnd
            stopAnimation()
            done?.invoke()
        } else {
            setPosition(position + d * 0.3f)
        }
    }

    private companion object {
        const val TOUCH_SLOP = 8f
    }
}
