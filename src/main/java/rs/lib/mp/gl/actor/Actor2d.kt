package rs.lib.mp.gl.actor

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventSignal
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * Something that moves by itself: a display object placed in world coordinates ([worldX],
 * [worldY]), facing [direction] (1 left, 2 right) at [distance], advanced by [tick].
 */
open class Actor2d : DisplayObjectContainer() {
    @JvmField val onDisposed = EventSignal<Actor2dEvent>()
    open var direction = 1
    open var distance = Float.NaN
    var worldX: Float
        get() = x
        set(v) { x = v }
    var worldY: Float
        get() = y
        set(v) { y = v }

    open fun tick(deltaMs: Long) {}

    override fun doDispose() {
        onDisposed.dispatch(Actor2dEvent(this))
        super.doDispose()
    }
}

class Actor2dEvent(@JvmField val actor: Actor2d) : Event("actor")
