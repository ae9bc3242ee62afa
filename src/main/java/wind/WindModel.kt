package wind

import bd.LandscapeContext

/** Wind over a landscape: a gusting speed (m/s) around the base speed, advanced while playing. */
class WindModel {
    private var context: LandscapeContext? = null
    @JvmField var isPlaying = false
    @JvmField var baseSpeed = 2f
    var speed = 2f
        private set
    private var phase = 0.0

    fun setContext(context: LandscapeContext) {
        this.context = context
    }

    fun tick(deltaMs: Long) {
        if (!isPlaying) return
        phase += deltaMs / 1000.0
        speed = baseSpeed * (1 + 0.3f * Math.sin(phase * 0.7).toFloat() * Math.sin(phase * 0.23).toFloat())
    }

    fun dispose() {
        context = null
        isPlaying = false
    }
}
