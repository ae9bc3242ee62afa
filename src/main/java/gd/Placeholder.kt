package gd

import bd.LandscapeContext
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.model.landscape.LandscapeViewInfo
import yo.lib.mp.model.landscape.LandscapeViewManifest

/** The empty landscape a container shows before any landscape is open. */
class Placeholder : Landscape() {
    fun setup(context: LandscapeContext) {
        init(context, null)
    }

    override fun doInit() {
        view = PlaceholderView(this)
    }
}

/** A view with nothing in it, the size of the viewport. */
class PlaceholderView(landscape: Landscape) : LandscapeView(landscape, LandscapeViewInfo(null, LandscapeViewManifest())) {
    init {
        isReadyToTransform = false
    }
}
