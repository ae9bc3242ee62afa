package yo.lib.mp.model.location

import yo.lib.mp.model.server.LocationServer

/** A location info to ask the location server for: by id, by the device's address ([forIp]) or by place ([forPosition]). */
class ServerLocationInfoRequest(@JvmField val locationId: String?) {
    @JvmField
    var clientItem: String? = null
    private var query: Map<String, String?> = mapOf("id" to LocationId.normalizeId(locationId))

    val url: String
        get() = LocationServer.buildUrl("info", query + ("client_item" to clientItem))

    override fun toString() = "ServerLocationInfoRequest($query)"

    companion object {
        @JvmStatic
        fun forIp() = ServerLocationInfoRequest(null).apply { query = mapOf("ip" to "") }

        @JvmStatic
        fun forPosition(latitude: Double, longitude: Double) = ServerLocationInfoRequest(null).apply {
            query = mapOf("lat" to latitude.toString(), "lon" to longitude.toString())
        }
    }
}
