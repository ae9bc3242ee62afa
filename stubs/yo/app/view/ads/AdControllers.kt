// Stand-ins for the banner, interstitial, native-interstitial and exit-dialog ad controllers (no
// ad network is served to this build): they never have an ad, so nothing is shown and every
// "done" callback runs at once.
package yo.app.view.ads

import androidx.fragment.app.Fragment
import app.core2.App

class BannerController(val app: App) {
    fun start() {}

    fun dispose() {}
}

class InterstitialController(val app: App) {
    fun start() {}

    fun requestShow() {}

    fun showYoInterstitial(onDone: Runnable) = onDone.run()

    fun dispose() {}
}

class NativeInterstitialController(val fragment: Fragment) {
    fun openDialog(onDone: Runnable) = onDone.run()

    fun dispose() {}
}

class ExitAdController(val fragment: Fragment) {
    fun start() {}

    /** There is no exit ad: returns false, so the back press goes on as usual. */
    fun openDialog(): Boolean = false

    fun dispose() {}
}
