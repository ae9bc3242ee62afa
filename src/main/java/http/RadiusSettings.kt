package http

import org.json.JSONObject

/** The remote config's "transient_weather" options (radius of the weather kept for a nearby place), as last applied. */
object RadiusSettings {
    var options: JSONObject? = null
        private set

    @JvmStatic
    fun apply(json: JSONObject?) {
        options = json
    }
}
