package util

import yo.lib.mp.model.YoModel

/** The licence as the ad code sees it. */
object LicenseState {
    @JvmStatic
    fun isUnlimited(): Boolean = YoModel.licenseManager.isUnlimited
}
