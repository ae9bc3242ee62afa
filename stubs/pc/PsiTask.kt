// Stand-in for the splash-ad (native splash interstitial) load task: no ad network is served to
// this build, so the task finishes at once without an ad.
package pc

import ads.NativeSplashOwner
import rs.lib.mp.task.Task2

class PsiTask(val owner: NativeSplashOwner) : Task2() {
    @JvmField
    var timeoutMs = 0L

    override fun doStart() = done()
}
