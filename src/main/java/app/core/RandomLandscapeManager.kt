/*
 * Decides which landscape each location shows and owns the random landscape scheduler. The
 * scheduler's state is stored under locationManager.random in the app options. The scheduler marks
 * this manager pending when it changes and calls saveIfPending, which writes that state into
 * Options.write and invalidates it. startController, on the platform thread, loads the state
 * before starting the scheduler. The id "#random" is replaced with the scheduler's current id
 * whenever a landscape id or URL is resolved.
 */
package app.core

import core.Config
import platform.Platform as RsSystemContext
import org.json.JSONException
import rs.lib.json.JsonUtil
import yo.lib.mp.model.YoLandscapeManager
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.repository.Options

class RandomLandscapeManager : YoLandscapeManager() {
    /**
     * A dirty flag that lets several state changes share one options write.
     */
    private var pending = false
    val randomController = LandscapeDownloadScheduler(this)

    private fun saveToOptions() {
        writeRandomState()
        Options.write.invalidate()
    }

    private fun writeRandomState() {
        val defaultJson= Options.write.json
        // Passing true creates missing nodes; the !! assumes creation never returns null.
        val locationManagerJson = JsonUtil.getJson(defaultJson, "locationManager", true)!!
        val randomJson = JsonUtil.getJson(locationManagerJson, "random", true)!!
        randomController.writeState(randomJson)
    }

    fun saveIfPending() {
        // Clearing the flag before writing means repeated calls without new changes write nothing.
        if (pending) {
            pending = false
            saveToOptions()
        }
    }

    fun markPending() {
        pending = true
    }

    @Throws(JSONException::class)
    fun loadState() {
        // If either node is missing, readState receives null and keeps its defaults.
        val stateJson = JsonUtil.getJson(JsonUtil.getJson(Options.read.json, "locationManager"), "random")
        randomController.readState(stateJson)
    }

    fun startController() {
        RsSystemContext.geti().assertThread()

        loadState()
        randomController.start()
    }

    override fun findLandscapeIdForLocationId(locationId: String): String {
        RsSystemContext.geti().assertThread()

        val model = YoHost.getInstance().model
        val locationManager = model.locationManager
        val geoLocationId = locationManager.resolveCityId(locationId)
        // An unknown location falls back to the village landscape.
        val locationInfo = LocationInfoCollection.getOrNull(geoLocationId) ?: return "com.yowindow.village"

        val landscapeId = locationInfo.findLandscapeId()
        val geoLocationInfo = locationManager.geoLocationInfo
        var geoLocationLandscapeId: String? = geoLocationInfo.landscape
        val isHome = "#home" == locationId && locationManager.isGeoLocationEnabled
        var result = landscapeId
        // "#global" takes the geo-location landscape when geolocation is on and a landscape is
        // known, and the village otherwise.
        if ("#global" == result) {
            if (locationManager.isGeoLocationEnabled && geoLocationLandscapeId != null) result = geoLocationLandscapeId else result =
                "com.yowindow.village"
        }
        // For home with geolocation on, the Config flag always uses the geo landscape, or the
        // village if none. Without the flag, the geo landscape replaces only an unset or "#global"
        // id.
        if (isHome) {
            if (Config.useGeoLandscapeForHome) {
                result = geoLocationLandscapeId ?: "com.yowindow.village"
            } else if (landscapeId == null || "#global" == landscapeId) {
                if (geoLocationLandscapeId != null) {
                    result = geoLocationLandscapeId
                }
            }
        }
        // findLandscapeId can return null, and that case also gets the village.
        if (result == null) {
            result = "com.yowindow.village"
        }
        return result
    }

    fun resolveRandomId(landscapeId: String): String {
        RsSystemContext.geti().assertThread()

        // Only the exact id "#random" is mapped; every other id passes through unchanged.
        return if ("#random" == landscapeId) randomController.currentId else landscapeId
    }

    /** "#random" is served from the current random landscape's address. */
    override fun getLandscapeUrl(landscapeId: String?): String? = super.getLandscapeUrl(resolveNullableRandomId(landscapeId))

    fun resolveNullableRandomId(landscapeId: String?): String? {
        RsSystemContext.geti().assertThread()

        if (landscapeId == null) {
            return null
        }
        return resolveRandomId(landscapeId)
    }

    override fun resolveLandscapeIdForLocationId(locationId: String): String {
        RsSystemContext.geti().assertThread()

        return resolveRandomId(findLandscapeIdForLocationId(locationId))
    }
}
