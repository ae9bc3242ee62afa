package balloons

import yo.lib.mp.gl.landscape.core.LandscapePart

/** Hot-air balloons drifting over the art named [treesPath], across [spread] pixels. */
class BalloonsPart(name: String, @JvmField val treesPath: String) : LandscapePart(name) {
    var spread = 0f
        private set

    fun setSpread(value: Float) {
        spread = value
    }
}
