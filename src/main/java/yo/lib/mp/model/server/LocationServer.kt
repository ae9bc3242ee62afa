package yo.lib.mp.model.server

/** The location server: search by name, location info by id, the location of the device's address. */
object LocationServer {
    /** Gives the client id sent with each request (set by the host). */
    @JvmField
    var paramsProvider: (() -> String?)? = null

    @JvmStatic
    fun buildUrl(path: String, query: Map<String, String?>): String {
        val base = YoServer.locationServerUrl ?: "https://location1.server.example"
        val all = LinkedHashMap<String, String?>(YoServer.params)
        paramsProvider?.invoke()?.let { all["cid"] = it }
        all.putAll(query)
        return ServerSettings.buildUrl(base, path, all)
    }
}
