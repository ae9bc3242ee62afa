package y5

import android.Manifest
import permission.PermissionHelper

/** The location permissions the app asks for, and whether one of them is granted. */
object Permissions {
    @JvmStatic
    fun getLocationPermissions(): Array<String> = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)

    @JvmStatic
    fun isGeoLocationAllowed(): Boolean = getLocationPermissions().any { PermissionHelper.isGranted(it) }
}
