/*
 * Turns the end of a drag into a decaying fling. onDragStart and onDragMove record timestamped
 * points along the drag axis. startInertia derives a clamped velocity from the points of the last
 * 150 ms and starts a timer. Each tick then dispatches InertiaEvents carrying per-frame offsets
 * that shrink until the speed falls below a minimum. setMode picks which pointer coordinate is the
 * drag axis. stop detaches the tick listener, and startInertia attaches it again.
 */
package gesture

import platform.Platform
import display.DisplayInfo as ScreenMetrics
import kotlin.math.roundToInt
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventSignal
import rs.lib.mp.pixi.Point
import rs.lib.mp.pixi.PointerEvent
import time.DelayedTimer

class DragInertia {
    val inertiaEvents = EventSignal<InertiaEvent>()
    private var horizontal = true
    private val timer = DelayedTimer(16)
    private val minVelocity = 0.0001f
    private val maxVelocity = 0.1f
    private var lastTickTime = -1L
    /**
     * Mode 1 makes the Y coordinate the drag axis. Null or any other value keeps X.
     */
    private var mode: Int? = 2

    private var velocity = 0f
    private var dragQueue: ArrayList<DragPoint>? = null

    init {
        timer.onTick.add(::tick)
    }

    private fun tick(e: Event) {
        val now = Platform.now()
        val dt = now - lastTickTime
        lastTickTime = now
        val frameMs = 1000 / 60f
        // Catches up on missed frames. A dt of 33 ms gives 33 / 16.67 ≈ 2 frames, while a dt of 8
        // ms rounds to 0, so no event is sent.
        val n = (dt / frameMs).roundToInt()
        for (i in 0 until n) {
            // Example: with velocity 0.1 and scale 2, dy = 0.1 × 2 × 16.67 ≈ 3.33.
            val dy = velocity * ScreenMetrics.getScale() * frameMs
            // Speed drops by 5% per frame. From the 0.1 cap it falls below 0.0001 after about 135
            // frames, and the timer stops on that frame without sending an event.
            velocity *= 0.95f
            if (Math.abs(velocity) < minVelocity) {
                timer.stop()
                return
            }
            val n = InertiaEvent(dy)
            inertiaEvents.dispatch(n)
        }
    }

    fun stop() {
        timer.onTick.remove(::tick)
        timer.stop()
    }

    /**
     * Offset per millisecond over the recent drag points, divided by the screen scale.
     */
    fun computeVelocity(): Float {
        val now = Platform.now()
        // Throws if no drag was ever started.
        val dragQueue = checkNotNull(dragQueue)
        while (!dragQueue.isEmpty()) {
            // Points are in time order, so the first one younger than 150 ms ends the pruning.
            if (now - dragQueue[0].time < 150) break
            dragQueue.removeAt(0)
        }
        if (dragQueue.isEmpty()) {
            return 0f
        }
        var sumY = 0f
        var sumT = 0L
        var i = 0
        val ln = dragQueue.size
        while (i < ln) {
            val dragPoint = dragQueue[i]
            // Each step's offset is summed with its fractional part kept.
            sumY += dragPoint.dy
            // dx holds elapsed milliseconds, and toLong drops any fraction.
            sumT += dragPoint.dx.toLong()
            i++
        }
        // Under 20 ms of recent movement gives no fling. Example: ten points 10 ms apart, each
        // moving 5, give sumY 50 and sumT 100. That is 0.5 per ms, or 0.25 at scale 2, which
        // startInertia caps at 0.1.
        if (sumT < 20) return 0f
        return sumY / ScreenMetrics.getScale() / sumT
    }

    fun setMode(mode: Int?) {
        if (this.mode == mode) return
        this.mode = mode
        horizontal = mode == null || mode != 1
    }

    fun startInertia() {
        // With no drag recorded, no inertia starts.
        if (dragQueue == null) return
        velocity = computeVelocity()
        // Speed is capped in both directions.
        if (velocity > maxVelocity) {
            velocity = maxVelocity
        } else if (velocity < -maxVelocity) {
            velocity = -maxVelocity
        }
        // Sets the time base so the first tick's dt is measured from the start of the fling.
        lastTickTime = Platform.now()
        // stop() detaches tick, so it is attached again here (add ignores a listener already there).
        timer.onTick.add(::tick)
        timer.start()
    }

    fun reset() {
        velocity = 0f
        timer.stop()
    }

    fun onDragStart(wpos: PointerEvent) {
        // In vertical mode the coordinates are swapped, so point.x always holds the drag-axis
        // coordinate.
        val point = Point(
            if (horizontal) wpos.getX() else wpos.getY(),
            if (horizontal) wpos.getY() else wpos.getX()
        )
        val dp = DragPoint(Platform.now(), point)
        val dragQueue = ArrayList<DragPoint>()
        dragQueue.add(dp)
        this.dragQueue = dragQueue
    }

    fun onDragEnd() {}
    fun onDragMove(wpos: PointerEvent) {
        val dragQueue = dragQueue ?: return
        val now = Platform.now()
        val point = Point(
            if (horizontal) wpos.getX() else wpos.getY(),
            if (horizontal) wpos.getY() else wpos.getX()
        )
        val dp = DragPoint(now, point)
        // The queue always holds at least the start point, so a previous point exists.
        val last = dragQueue[dragQueue.size - 1]
        dp.dy = point.x - last.point.x
        dp.dx = (now - last.time).toFloat()
        dragQueue.add(dp)
    }

    fun onCancel() {}
    class InertiaEvent(val velocity: Float) : Event("inertia")
}
