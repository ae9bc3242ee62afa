package audio

import android.content.Context

/** A named output channel: its volume scales every sound playing on it. */
class SoundStream(val context: Context, val name: String) {
    var volume = 1f
        private set
    internal val sounds = mutableListOf<AmbientSound>()

    fun setVolume(value: Float) {
        volume = value
        sounds.forEach { it.applyVolume() }
    }

    fun release() {
        sounds.toList().forEach { it.release() }
    }
}
