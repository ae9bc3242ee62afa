/*
 * Maps string keys to android.media.SoundPool sample ids, loading each asset on first play. A play
 * request that arrives before its sample finishes loading is parked and replayed by the
 * load-complete listener. The latest stream per key is remembered so that stop and setVolume can
 * reach it. Each play volume is scaled by the environment volume.
 */
package a6

import android.media.AudioAttributes
import core.DebugLog
import g7.SoundEnvironment
import java.io.IOException

/**
 * Short sounds by key (asset "sounds/<key>.ogg"), loaded on first use and played once loaded.
 * [setPlay] pauses and resumes everything; a key without an asset stays silent.
 */
class SoundPool(private val env: SoundEnvironment) {
    /**
     * At most 8 streams sound at once.
     */
    private val pool = android.media.SoundPool.Builder().setMaxStreams(8)
        .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build()).build()
    private val ids = HashMap<String, Int>()
    private val loaded = HashSet<Int>()
    /**
     * Parks volume, loop and pan as floats by sample id. Only the latest request per id is kept.
     */
    private val pending = HashMap<Int, FloatArray>()
    private val streams = HashMap<String, Int>()
    var isPlay = true
        private set
    var isDisposed = false
        private set

    init {
        // A failed load is never marked loaded, and its parked request is never played.
        pool.setOnLoadCompleteListener { _, id, status ->
            if (status != 0) return@setOnLoadCompleteListener
            loaded.add(id)
            pending.remove(id)?.let { start(keyOf(id), id, it[0], it[1].toInt()) }
        }
    }

    /**
     * Reverse lookup from sample id to key.
     */
    private fun keyOf(id: Int) = ids.entries.first { it.value == id }.key

    private fun load(key: String): Int? {
        ids[key]?.let { return it }
        return try {
            // use closes the descriptor after load returns the new id, which is then cached for
            // the key.
            env.context.assets.openFd("sounds/$key.ogg").use { pool.load(it, 1) }.also { ids[key] = it }
        } catch (e: IOException) {
            DebugLog.log("SoundPool: no sound $key")
            null
        }
    }

    /** Plays [key] at [volume] (0..1); [loop] -1 repeats until [stop]. [pan] is -1 (left) .. 1. */
    fun play(key: String, volume: Float, pan: Int, loop: Int) {
        if (isDisposed || !env.isEnabled || !isPlay) return
        val id = load(key) ?: return
        val v = floatArrayOf(volume, loop.toFloat(), pan.toFloat())
        if (id in loaded) start(key, id, volume, loop) else pending[id] = v
    }

    private fun start(key: String, id: Int, volume: Float, loop: Int) {
        // E.g. volume 0.8 with an environment volume of 1.5 gives 1.2, clamped to 1.0.
        val v = (volume * env.volume).coerceIn(0f, 1f)
        val stream = pool.play(id, v, v, 1, loop, 1f)
        // A stream id of 0 means playback did not start. Each start replaces the key's previous
        // stream entry.
        if (stream != 0) streams[key] = stream
    }

    fun setVolume(key: String, volume: Float) {
        val v = (volume * env.volume).coerceIn(0f, 1f)
        streams[key]?.let { pool.setVolume(it, v, v) }
    }

    fun stop(key: String) {
        streams.remove(key)?.let { pool.stop(it) }
    }

    fun setPlay(b: Boolean) {
        if (isPlay == b || isDisposed) return
        isPlay = b
        // autoPause and autoResume act on every stream of the pool.
        if (b) pool.autoResume() else pool.autoPause()
    }

    fun dispose() {
        if (isDisposed) return
        isDisposed = true
        pool.release()
    }
}
