package yo.lib.mp.model.location

import yo.lib.mp.model.location.weather.LocationWeatherDelta

/** What changed in a location or in the location manager: everything, the info, the home, the weather. */
class LocationDelta {
    @JvmField
    var all = false
    @JvmField
    var info = false
    @JvmField
    var home = false
    @JvmField
    var selection = false
    @JvmField
    var weather: LocationWeatherDelta? = null

    override fun toString() = "LocationDelta(all=$all, info=$info, home=$home, selection=$selection, weather=${weather != null})"
}
