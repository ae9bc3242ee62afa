package app.provider

import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager

/**
 * The provider settings as the TV screens edit them, for the selected location. The model keeps
 * the providers app-wide (WeatherManager): a location has no provider of its own.
 */
class ProviderManager {
    private var info: LocationInfo? = null

    fun load() {
        val manager = YoModel.locationManager
        info = LocationInfoCollection.get(manager.resolveId(manager.selectedId ?: LocationManager.HOME_ID))
    }

    fun getLocationInfo(): LocationInfo = checkNotNull(info) { "no location info, load() first" }

    fun getLocation(): LocationInfo = getLocationInfo()

    /** The location's own provider of the kind: none, see the class comment. */
    fun getLocationProviderId(kind: String): String? = null

    fun resetLocationProvider(kind: String) {}

    /** Tells the location listeners that everything changed, so the weather is loaded again. */
    fun apply() {
        val manager = YoModel.locationManager
        manager.invalidate()
        manager.apply()
    }
}
