package saver

import androidx.fragment.app.Fragment
import holder.DataHolder
import result.ActivityResultDispatcher
import rs.lib.mp.event.EventSignal

/**
 * Saves the landscape the photo editor made from its photo data (that of [fragment]'s activity):
 * it is kept in the app's landscape collection. [onResult] tells how a save went. Results of
 * activities a save starts would come back through [dispatcher]; this save starts none.
 */
class LandscapeSaver(private val fragment: Fragment, private val dispatcher: ActivityResultDispatcher) {
    enum class Action { SAVE_LANDSCAPE }

    /** FAILED: there was no landscape to save. */
    enum class Result { OK, FAILED }

    @JvmField
    val onResult = EventSignal<Result>()

    fun perform(action: Action) {
        when (action) {
            Action.SAVE_LANDSCAPE -> {
                val landscape = (fragment.activity as? DataHolder)?.photoData?.landscapeInfo
                landscape?.apply()
                onResult.dispatch(if (landscape != null) Result.OK else Result.FAILED)
            }
        }
    }
}
