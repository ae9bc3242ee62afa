package rs.lib.mp.gl.display

import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.RsMotionEvent

/** Binds handlers to the taps on display objects, and unbinds them all at once. */
class EventBinding {
    fun interface Handler {
        fun handle(e: PixiEvent)
    }

    private val bindings = ArrayList<Pair<DisplayObject, EventListener<RsMotionEvent>>>()

    /** [handler] gets a "tap" when a touch that went down on [target] is released. */
    fun addListener(target: DisplayObject, handler: Handler) {
        val l = EventListener<RsMotionEvent> { e ->
            if (e.isUp && !e.isCancel) {
                e.consumed = true
                handler.handle(PixiEvent("tap", target, e.x, e.y))
            } else if (e.isDown) {
                e.consumed = true
            }
        }
        target.onMotion.add(l)
        bindings.add(target to l)
    }

    fun removeAll() {
        for ((t, l) in bindings) t.onMotion.remove(l)
        bindings.clear()
    }
}
