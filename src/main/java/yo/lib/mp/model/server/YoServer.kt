package yo.lib.mp.model.server

import java.net.URI

/** The weather server chosen at start ([instantiate]), its fixed params and the location server address. */
object YoServer {
    @JvmField
    var serverUrl: String? = null
    @JvmField
    var clientId: String? = null
    @JvmField
    var version = 1
    @JvmField
    val params = LinkedHashMap<String, String?>()
    @JvmField
    var locationServerUrl: String? = null

    @JvmStatic
    fun instantiate(url: String, clientId: String?) {
        serverUrl = url
        this.clientId = clientId
    }

    @JvmStatic
    fun setLocationServerUrl(url: String) {
        locationServerUrl = url
    }

    /** The server's name: the last segment of its address (android1 ...) or its host. */
    @JvmStatic
    fun getServerName(): String? {
        val uri = URI(serverUrl ?: return null)
        return uri.path?.trim('/')?.takeIf { it.isNotEmpty() } ?: uri.host
    }

    /** A request to the weather server with the fixed params, the version and the client id. */
    @JvmStatic
    fun buildUrl(path: String, query: Map<String, String?>): String {
        val all = LinkedHashMap<String, String?>(params)
        all["v"] = version.toString()
        clientId?.let { all["cid"] = it }
        all.putAll(query)
        return ServerSettings.buildUrl(checkNotNull(serverUrl) { "YoServer not instantiated" }, path, all)
    }
}
