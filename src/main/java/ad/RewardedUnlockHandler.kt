package ad

import yo.lib.mp.model.landscape.LandscapeInfo

/** A rewarded video that paid off opens the landscape for a trial from now; anything else leaves it locked. */
object RewardedUnlockHandler {
    @JvmStatic
    fun handleResult(info: LandscapeInfo, result: RewardedVideoWithFallbackController.ResultEvent) {
        if (!result.isRewarded()) return
        info.setRewardedTrial(true)
        info.setTrialTimestamp(System.currentTimeMillis())
        info.apply()
    }
}
