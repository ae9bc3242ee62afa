package yo.lib.mp.gl.landscape.core

import bd.LandscapeContext
import rs.lib.mp.event.Event
import rs.lib.mp.task.CompositeTask

/** Loads a landscape by id; [landscape] is set once it is built. */
abstract class LandscapeTask(@JvmField val context: LandscapeContext, @JvmField val landscapeId: String) : CompositeTask() {
    lateinit var landscape: Landscape

    fun hasLandscape() = this::landscape.isInitialized
}

/** The landscape a container showed before a swap, and the one it shows now. */
class LandscapeChange : Event("landscapeChange") {
    var previous: Landscape? = null
    var current: Landscape? = null
}
