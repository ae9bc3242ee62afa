package yo.lib.mp.model.location

import org.json.JSONObject
import rs.lib.mp.RsError
import rs.lib.mp.task.ThreadTask
import yo.lib.mp.model.server.ServerSettings

/**
 * Downloads a location info from the location server in the background and, on the task's thread,
 * stores it in [LocationInfoCollection] (keeping the user's choices of a known one) and sets [info].
 */
class LocationInfoDownloadTask(@JvmField val request: ServerLocationInfoRequest) : ThreadTask() {
    @JvmField
    var info: LocationInfo? = null
    private var serverInfo: ServerLocationInfo? = null

    override fun doRun() {
        try {
            serverInfo = ServerLocationInfo.fromJson(JSONObject(ServerSettings.get(request.url)))
        } catch (e: Exception) {
            errorFinish(RsError("loadError", "Location download failed", e.toString()))
        }
    }

    override fun doFinish(e: rs.lib.mp.task.TaskEvent) {
        val s = serverInfo ?: return
        if (error != null || isCancelled) return
        val known = LocationInfoCollection.get(s.id)
        val result = LocationInfo(s)
        if (known != null) {
            result.landscapeId = known.landscapeId
            result.isAutoDetected = known.isAutoDetected
        }
        result.apply()
        LocationInfoCollection.apply()
        info = result
    }

    override fun toString() = "LocationInfoDownloadTask($request)"
}
