// Stand-in for the splash-ad network check: no ad network is served to this build.
package d7

object SplashAds {
    @JvmStatic
    fun isAvailable(): Boolean = false
}
