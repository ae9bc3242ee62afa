package hostmodel

import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationManager

/** The host's side of the model: the locations it keeps, launched once the model has loaded. */
class HostModel {
    var isLaunched = false
        private set

    val locationManager: LocationManager
        get() = YoModel.locationManager

    /** Where the geo-location setting lives (the location manager). */
    val locationSettings: LocationManager
        get() = YoModel.locationManager

    /** After the model has started: commits the start selection the host made (home). */
    fun launch() {
        if (isLaunched) return
        isLaunched = true
        YoModel.locationManager.apply()
    }
}
