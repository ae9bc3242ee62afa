package startup

import yo.lib.mp.gl.landscape.core.NativeLandscapes

/** What the host sets going when the model loads: [loader] puts the landscapes written in code into the landscape collection. */
object Bootstrap {
    @JvmField
    val loader = NativeLandscapeLoader()

    class NativeLandscapeLoader {
        fun load() = NativeLandscapes.createInfos()
    }
}
