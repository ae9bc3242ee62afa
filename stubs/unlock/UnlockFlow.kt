// Stand-in for the landscape unlock flow (a store purchase or a rewarded video; neither store nor
// ads are reachable): it finishes at once with NOT_AVAILABLE, so nothing is ever unlocked.
package unlock

import android.app.Activity

class UnlockFlow(private val activity: Activity) {
    class Result(private val code: Int) {
        fun code() = code

        companion object {
            const val REWARDED = 3
            const val NOT_AVAILABLE = 6
        }
    }

    fun start(callback: (Result) -> Unit) {
        callback(Result(Result.NOT_AVAILABLE))
    }
}
