package yo.lib.mp.model.location

import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.EventSignal
import yo.lib.mp.model.location.geo.GeoLocationInfo

/**
 * Receives the device's place from the platform's location service ([onLocation]) and keeps it in
 * the geo-location info. High accuracy is asked for while anyone holds a request.
 */
class GeoLocationMonitor(@JvmField val info: GeoLocationInfo) {
    /** Data: the new place as [latitude, longitude]. */
    @JvmField
    val onLocationChange = EventSignal<DataEvent<DoubleArray>>()
    /** The platform's location service (set by the host); it calls [onLocation]. */
    @JvmField
    var locationService: Any? = null
    var highAccuracyRequestCount = 0
        private set

    fun setLocationService(service: Any?) {
        locationService = service
    }

    fun requestHighAccuracy() {
        highAccuracyRequestCount++
    }

    fun releaseHighAccuracy() {
        if (highAccuracyRequestCount > 0) highAccuracyRequestCount--
    }

    fun onLocation(latitude: Double, longitude: Double) {
        info.setPosition(latitude, longitude, System.currentTimeMillis())
        info.apply()
        onLocationChange.dispatch(DataEvent("location", doubleArrayOf(latitude, longitude)))
    }
}
