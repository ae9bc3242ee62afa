package yo.lib.sound.station

import yo.lib.mp.gl.sound.LoopSoundController
import yo.lib.mp.gl.sound.SoundContext

/** The station's own hum, always on while the sounds play. */
class StationAmbientSoundController(sc: SoundContext) : LoopSoundController(sc, "station/ambient") {
    init {
        update()
    }

    override fun volume() = 0.3f
}
