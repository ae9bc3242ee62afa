package geo

import yo.lib.mp.model.YoModel

/** The main screen's view of geo-location: whether the home location follows the device. */
class GeoLocator {
    var isDisposed = false
        private set

    fun isEnabled(): Boolean = !isDisposed && YoModel.locationManager.isGeoLocationEnabled

    fun dispose() {
        isDisposed = true
    }
}
