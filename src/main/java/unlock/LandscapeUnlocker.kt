package unlock

import yo.lib.mp.model.landscape.LandscapeInfo

/** Applies the result of an unlock flow to the landscape it was for. */
object LandscapeUnlocker {
    /** A rewarded video unlocks the landscape for a trial; a purchase unlocks them all (the licence), not this one. */
    @JvmStatic
    fun applyResult(info: LandscapeInfo, result: UnlockFlow.Result) {
        info.isRewardedTrial = result.code() == UnlockFlow.Result.REWARDED
    }
}
