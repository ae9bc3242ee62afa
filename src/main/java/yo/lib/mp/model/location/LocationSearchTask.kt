package yo.lib.mp.model.location

import org.json.JSONArray
import rs.lib.mp.RsError
import rs.lib.mp.task.ThreadTask
import yo.lib.mp.model.server.LocationServer
import yo.lib.mp.model.server.ServerSettings

/** Asks the location server for the places whose name starts with [query]; the answer is in [results]. */
class LocationSearchTask(@JvmField val query: String) : ThreadTask() {
    @JvmField
    var results: List<ServerLocationInfo> = emptyList()

    override fun doRun() {
        try {
            val a = JSONArray(ServerSettings.get(LocationServer.buildUrl("search", mapOf("q" to query))))
            results = (0 until a.length()).map { ServerLocationInfo.fromJson(a.getJSONObject(it)) }
        } catch (e: Exception) {
            errorFinish(RsError("loadError", "Location search failed", e.toString()))
        }
    }
}
