/*
 * Holds the ad owners; the three lateinit owners must be assigned before first read or Kotlin
 * throws, while gdprController may stay null.
 */
package yo.lib.mp.model

import ads.GdprController
import ads.InterstitialOwner
import ads.NativeSplashOwner
import ads.RewardedVideoOwner

class YoAdvertisingModel {
    lateinit var nativeSplashOwner: NativeSplashOwner
    lateinit var rewardedVideoOwner: RewardedVideoOwner
    lateinit var interstitialOwner: InterstitialOwner
    @JvmField
    var gdprController: GdprController? = null
}
