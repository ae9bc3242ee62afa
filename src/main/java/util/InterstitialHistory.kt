package util

import settings.Prefs
import time.TimeUtil

/** When (TimeUtil.NaN: never) interstitial ads were last asked for, shown, and when a purchase was last offered instead. */
object InterstitialHistory {
    @JvmStatic
    fun markRequested() = Prefs.putLong("interstitial_requested", TimeUtil.now())

    @JvmStatic
    fun markDisplayed() = Prefs.putLong("interstitial_displayed", TimeUtil.now())

    @JvmStatic
    fun markPurchaseOffered() = Prefs.putLong("purchase_offered", TimeUtil.now())

    @JvmStatic
    fun lastDisplayTime(): Long = Prefs.getLong("interstitial_displayed", TimeUtil.NaN)

    @JvmStatic
    fun lastPurchaseOfferTime(): Long = Prefs.getLong("purchase_offered", TimeUtil.NaN)
}
