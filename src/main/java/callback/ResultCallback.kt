package callback

import android.content.Intent

/** Told once with the result intent of a screen that was opened for a result (the landscape organizer). */
abstract class ResultCallback {
    abstract fun onResult(intent: Intent)
}
