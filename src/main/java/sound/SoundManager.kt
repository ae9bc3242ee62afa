package sound

import android.content.Context

/** The main screen's sounds, read from the given assets folder; released with the screen. */
class SoundManager(private val context: Context, val folder: String) {
    var isDisposed = false
        private set

    fun dispose() {
        isDisposed = true
    }
}
