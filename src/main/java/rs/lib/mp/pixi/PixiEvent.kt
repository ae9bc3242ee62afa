package rs.lib.mp.pixi

import rs.lib.mp.event.Event

/** What a display object saw: a "tap" (a touch released over it) at local ([x], [y]). */
class PixiEvent(type: String, target: DisplayObject, @JvmField val x: Float, @JvmField val y: Float) : Event(type) {
    init {
        this.target = target
    }
}
