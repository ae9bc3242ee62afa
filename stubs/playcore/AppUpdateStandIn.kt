// Stand-in for the Play Store's in-app update service, which is not reachable here: Play core's own
// FakeAppUpdateManager answers in its place (no update is available until one is made available on
// it, as a store would announce a new version).
package playcore

import android.content.Context
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager

object AppUpdateStandIn {
    private var fake: FakeAppUpdateManager? = null

    /** One manager for the process, as the store service is one. */
    @JvmStatic
    fun getManager(context: Context): FakeAppUpdateManager =
        fake ?: FakeAppUpdateManager(context.applicationContext).also { fake = it }

    @JvmStatic
    fun createManager(context: Context): AppUpdateManager = getManager(context)
}
