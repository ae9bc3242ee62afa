package yo.lib.gl.town.man

import bd.LandscapeContext
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.script.Script
import kotlin.math.abs
import kotlin.math.min

/**
 * A person of the town. Placed by screen coordinates (or through [projector] from street space);
 * moved by the script it runs.
 */
class Man(@JvmField val context: LandscapeContext) : DisplayObjectContainer() {
    @JvmField var projector: Any? = null
    @JvmField var isZOrderUpdateEnabled = true
    /** Walking speed, pixels per ms. */
    @JvmField var speed = 0.03f
    var script: Script? = null
        private set

    var screenX: Int
        get() = x.toInt()
        set(v) { x = v.toFloat() }
    var screenY: Float
        get() = y
        set(v) { y = v }

    fun runScript(s: Script) {
        script?.cancel()
        script = s
        s.start()
    }

    override fun doDispose() {
        script?.let { if (it.isRunning) it.cancel() }
        script = null
        super.doDispose()
    }
}

/** A man steps out on a balcony at [startX], walks to [endX], then goes back in. */
class ManBalconyScript(@JvmField val man: Man) : Script() {
    @JvmField var startX = 0
    @JvmField var endX = 0
    private val tick = EventListener<Event> { step(man.context.ticker.deltaMs) }

    override fun doStart() {
        man.screenX = startX
        man.context.ticker.onTick.add(tick)
    }

    private fun step(deltaMs: Long) {
        if (!isPlay) return
        val d = endX - man.x
        val s = min(abs(d), man.speed * deltaMs)
        man.x += if (d > 0) s else -s
        if (abs(endX - man.x) < 0.5f) finish()
    }

    override fun doFinish() {
        man.context.ticker.onTick.remove(tick)
    }
}
