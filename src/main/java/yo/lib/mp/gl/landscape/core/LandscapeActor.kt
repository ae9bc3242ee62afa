package yo.lib.mp.gl.landscape.core

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.Actor2d
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Rectangle

/**
 * An actor of a landscape view: its picture [container] (facing [setMcDirection]), lit by the
 * landscape's light at its distance, ticked by the context's ticker while on stage.
 */
open class LandscapeActor(@JvmField val landscapeView: LandscapeView, @JvmField val container: DisplayObjectContainer) : Actor2d() {
    private var ct: FloatArray? = null
    private val onTick = EventListener<Event> { if (!isDisposed) tick(landscapeView.context.ticker.deltaMs) }

    init {
        addChild(container)
    }

    /** Turns the picture to face [direction] (1 left, 2 right). */
    fun setMcDirection(direction: Int) {
        container.scaleX = if (direction == 2) -1f else 1f
    }

    override fun requestColorTransform(): FloatArray = ct ?: FloatArray(8).also { ct = it }

    override fun applyColorTransform() {
        colorTransform = ct
    }

    /** Takes the picture's size as its own and as the area that can be touched. */
    fun autoSizeAndHitArea() {
        val w = container.width
        val h = container.height
        hitRect = Rectangle(-w / 2, -h / 2, w, h)
    }

    /** Called when the actor has left the view: it goes away. */
    fun exited() = dispose()

    override fun doStageAdded() {
        super.doStageAdded()
        landscapeView.context.ticker.onTick.add(onTick)
        doAdded()
    }

    override fun doStageRemoved() {
        doRemoved()
        landscapeView.context.ticker.onTick.remove(onTick)
        super.doStageRemoved()
    }

    protected open fun doAdded() {}
    protected open fun doRemoved() {}

}
