/*
 * Answers location requests from the system LocationManager, giving null whenever the service is
 * missing or neither location permission is granted.
 */
package basic

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import geo.PlatformProvider

/** Location from Android's own location service, for devices without Play services. */
@SuppressLint("MissingPermission")
open class BasicPlatform(protected val context: Context) : PlatformProvider {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?

    private fun hasPermission(name: String) = ContextCompat.checkSelfPermission(context, name) == PackageManager.PERMISSION_GRANTED

    private fun isAllowed() = hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION) || hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)

    override fun getLastLocation(): Location? {
        val m = manager ?: return null
        if (!isAllowed()) return null
        // Of the cached fixes of the enabled providers, the one with the latest time wins; the
        // result is null when none has a fix.
        return m.getProviders(true).mapNotNull { m.getLastKnownLocation(it) }.maxByOrNull { it.time }
    }

    override fun requestLocation(highAccuracy: Boolean, callback: (Location?) -> Unit) {
        val m = manager
        if (m == null || !isAllowed()) return callback(null)
        // GPS is used only when high accuracy is asked for and GPS is on; otherwise the network
        // provider is used.
        val provider = if (highAccuracy && m.isProviderEnabled(LocationManager.GPS_PROVIDER)) LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER
        // With that provider off, the callback gets the newest cached fix instead, which can be
        // null.
        if (!m.isProviderEnabled(provider)) return callback(getLastLocation())
        // The callback runs on the main thread through the main executor, and no cancellation
        // signal is passed.
        LocationManagerCompat.getCurrentLocation(m, provider, null, ContextCompat.getMainExecutor(context)) { callback(it) }
    }
}
