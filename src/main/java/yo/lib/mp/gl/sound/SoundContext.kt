package yo.lib.mp.gl.sound

import a6.SoundPool
import ad.WindProvider
import bd.LandscapeContext
import g7.SoundEnvironment
import i7.SoundClock
import rs.lib.mp.pixi.Stage

/** What the sounds of a landscape share: the pool they play in and the clock they follow. */
class SoundContext(@JvmField val stage: Stage, @JvmField val context: LandscapeContext) {
    @JvmField var clock: SoundClock = SoundClock()
    @JvmField val pool = SoundPool(SoundEnvironment())
    var isPlay = false
        private set

    fun update() = clock.update(context)

    fun setPlay(b: Boolean) {
        isPlay = b
        pool.setPlay(b)
    }

    fun dispose() = pool.dispose()
}

/** A looping sound whose volume follows the scene; [update] re-reads the scene. */
abstract class LoopSoundController(@JvmField protected val sc: SoundContext, private val key: String) {
    private var playing = false

    fun update() {
        val v = volume()
        if (v > 0 && !playing) {
            sc.pool.play(key, v, 0, -1)
            playing = true
        } else if (v > 0) {
            sc.pool.setVolume(key, v)
        } else if (playing) {
            sc.pool.stop(key)
            playing = false
        }
    }

    protected abstract fun volume(): Float

    open fun dispose() {
        if (playing) sc.pool.stop(key)
        playing = false
    }
}

/** Wind, louder with the wind speed (full at 15 m/s). */
class WindSoundController(sc: SoundContext, private val windProvider: WindProvider) : LoopSoundController(sc, "yolib/wind") {
    override fun volume() = (windProvider.getSpeed() / 15f).coerceIn(0f, 1f) * 0.5f
}

/** Birds by day, fading out toward dusk. */
class BirdMultiSoundController(sc: SoundContext) : LoopSoundController(sc, "yolib/birds") {
    override fun volume() = ((sc.clock.sunElevation + 6) / 16).toFloat().coerceIn(0f, 1f) * 0.4f
}

/** Crickets on warm nights. */
class CricketSoundController(sc: SoundContext) : LoopSoundController(sc, "yolib/crickets") {
    override fun volume() = if (sc.clock.isWarmSeason && sc.clock.sunElevation < 0) 0.4f else 0f
}
