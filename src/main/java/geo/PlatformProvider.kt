package geo

import android.location.Location

/** A source of the device's location, handed by the host to the geo-location monitor. */
interface PlatformProvider {
    /** The last location the platform knows, or null. */
    fun getLastLocation(): Location?

    /** Asks for one fresh location; [callback] gets null when none comes. */
    fun requestLocation(highAccuracy: Boolean, callback: (Location?) -> Unit)
}
