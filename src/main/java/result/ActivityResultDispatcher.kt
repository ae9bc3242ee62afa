package result

import android.content.Intent
import rs.lib.mp.event.EventSignal

/**
 * Hands the results of the activities a screen starts with [requestCode] to the [onResult] listeners
 * (the screen passes on all of its results; those of other request codes are not theirs).
 */
class ActivityResultDispatcher(private val requestCode: Int) {
    class Result(@JvmField val resultCode: Int, @JvmField val data: Intent?, @JvmField val args: Any?)

    @JvmField
    val onResult = EventSignal<Result>()

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, args: Any?) {
        if (requestCode == this.requestCode) onResult.dispatch(Result(resultCode, data, args))
    }

    fun dispose() {
        onResult.removeAll()
    }
}
