// Stand-in for the rewarded video ad (no ad network is reachable): started, it finishes at once
// with "no ad available" (code 2), never rewarded.
package ad

import android.app.Activity
import android.os.Handler
import android.os.Looper
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventSignal

class RewardedVideoWithFallbackController(private val activity: Activity) {
    /** How a video ended: 1 rewarded, 2 no ad available, 5 cancelled, 6 failed to show. */
    class ResultEvent(private val code: Int) {
        fun getCode() = code
        fun isRewarded() = code == 1
    }

    class FinishEvent(private val result: ResultEvent) : Event("finish") {
        fun getResult() = result
    }

    private val finishSignal = EventSignal<Event>()
    private var disposed = false

    fun finishSignal() = finishSignal

    fun start() {
        Handler(Looper.getMainLooper()).post { if (!disposed) finishSignal.dispatch(FinishEvent(ResultEvent(NO_AD))) }
    }

    fun onPause() {}

    fun onResume() {}

    fun dispose() {
        disposed = true
        finishSignal.removeAll()
    }

    companion object {
        const val NO_AD = 2
    }
}
