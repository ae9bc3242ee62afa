/*
 * Declares abstract lookup of remote string and boolean parameters, plus key constants for two
 * known parameters.
 */
package yo.lib.mp.model

abstract class YoRemoteConfig {
    abstract fun getStringParameter(id: String): String
    abstract fun getBooleanParameter(id: String): Boolean
    companion object {
        const val SHOW_WEATHER_IN_LOCATION_SEARCH = "show_weather_in_location_search"
        const val AD_SET_LOCATION = "ad_set_location"
    }
}
