package yo.lib.mp.model

/** Store page addresses of the product for the store the build is made for. */
object StoreUtil {
    const val PACKAGE_NAME = "yo.app"

    @JvmStatic
    fun getProductRatePageUrl(): String = when (YoModel.store) {
        Store.AMAZON -> "amzn://apps/android?p=$PACKAGE_NAME"
        Store.HUAWEI -> "appmarket://details?id=$PACKAGE_NAME"
        else -> "market://details?id=$PACKAGE_NAME"
    }
}
