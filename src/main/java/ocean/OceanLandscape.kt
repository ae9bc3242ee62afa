package ocean

import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeDescriptor
import yo.lib.mp.gl.landscape.core.LandscapeView

/** The ocean: a plain view of its manifest's size, with no art of its own yet. */
class OceanLandscape : Landscape() {
    override fun doInit() {
        view = LandscapeView(this)
    }

    companion object {
        val descriptor = LandscapeDescriptor({ OceanLandscape() }, """{name:"Ocean", type:"plugin", id:"com.yowindow.ocean",
   width:"960", height:"960", horizonLevel:"785"
}""")
    }
}
