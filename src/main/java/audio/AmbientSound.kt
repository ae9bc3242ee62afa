/*
 * Registers itself with its stream at construction, so stream volume changes reach it. The
 * MediaPlayer is created lazily by setPlaying(true), and release unregisters the sound.
 */
package audio

import android.media.MediaPlayer
import android.util.Log
import java.io.IOException

/** A looping sound read from an asset and played on a [SoundStream]; it is loaded on first play. */
class AmbientSound(private val stream: SoundStream, private val assetPath: String) {
    private var volume = 1f
    private var player: MediaPlayer? = null

    init {
        stream.sounds.add(this)
    }

    fun setVolume(value: Float) {
        volume = value
        applyVolume()
    }

    internal fun applyVolume() {
        // The player's volume is the product, so 0.5 here on a stream at 0.4 plays at 0.2.
        val v = volume * stream.volume
        player?.setVolume(v, v)
    }

    fun setPlaying(playing: Boolean) {
        if (!playing) {
            player?.let { if (it.isPlaying) it.pause() }
            return
        }
        (player ?: load())?.start()
    }

    private fun load(): MediaPlayer? {
        val mp = MediaPlayer()
        try {
            stream.context.assets.openFd(assetPath).use { fd ->
                player = mp.apply {
                    setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
                    isLooping = true
                    prepare()
                }
            }
        } catch (e: IOException) {
            // With a missing or unreadable asset, player stays null, so load returns null and
            // setPlaying does nothing; a later play tries again.
            mp.release()
            Log.w("AmbientSound", "can't play $assetPath: $e")
        }
        applyVolume()
        return player
    }

    fun release() {
        player?.release()
        player = null
        stream.sounds.remove(this)
    }
}
