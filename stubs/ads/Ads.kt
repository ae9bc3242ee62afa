// Stand-in for the ad network SDKs and the consent form (none is served to this build): no owner
// ever has an ad to show, and consent finishes at once without asking.
package ads

import rs.lib.mp.task.CallbackTask
import rs.lib.mp.task.Task2

class GdprController {
    var isPrepared = false
        private set

    fun prepare() {
        isPrepared = true
    }

    /** Finishes as soon as it starts: there is no consent form to show. */
    fun createTask(): Task2 = CallbackTask(object : CallbackTask.Listener {
        override fun onStart(task: CallbackTask) = task.done()
    })

    /** No consent form here, so consent is never asked. */
    fun isConsentRequired() = false

    fun showConsent(host: Any) {}
}

/** An ad slot by unit id; it never loads an ad. */
open class AdOwner(val adUnitId: String, val gdprController: GdprController?) {
    fun isAvailable(): Boolean = false
}

class RewardedVideoOwner(adUnitId: String, gdprController: GdprController?) : AdOwner(adUnitId, gdprController)

class InterstitialOwner(adUnitId: String, gdprController: GdprController?) : AdOwner(adUnitId, gdprController)

class NativeSplashOwner(adUnitId: String, gdprController: GdprController?) : AdOwner(adUnitId, gdprController)

class AdsFactory {
    fun createGdprController() = GdprController()

    companion object {
        @JvmField
        var instance = AdsFactory()
    }
}

class AdsHelper {
    fun createFactory() = AdsFactory()
}
