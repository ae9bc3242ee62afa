/*
 * Reads the installed package's version name from the Android package manager on every access,
 * rethrowing NameNotFoundException wrapped in RuntimeException.
 */
package yo.lib.mp.model

import android.content.pm.PackageManager
import platform.Platform

object MpAppVersion {
    val name: String get() {
        val context = Platform.instance().getContext()
        try {
            return context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            throw RuntimeException(e)
        }
    }
}
