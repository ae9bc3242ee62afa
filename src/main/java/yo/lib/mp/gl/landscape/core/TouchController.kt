package yo.lib.mp.gl.landscape.core

/** Touch handling of the landscape area; runs while the container is on stage. */
class TouchController(private val container: LandscapeContainer) {
    var isStarted = false
        private set

    val isEnabled: Boolean
        get() = isStarted && container.context.controller.isEnabled

    fun start() {
        isStarted = true
    }

    fun stop() {
        isStarted = false
    }
}
