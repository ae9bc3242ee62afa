package yo.lib.mp.model.server

import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.net.URLEncoder

/**
 * Where the app's servers are: the system property `yo.server` ("http://host:port"), by default the
 * loopback address on [DEFAULT_PORT], where the stand-in servers of stubs/ listen. Server names
 * (android1, location1, ...) become the first path segment.
 */
object ServerSettings {
    const val PROPERTY = "yo.server"
    const val DEFAULT_PORT = 8642

    @JvmStatic
    val baseUrl: String
        get() = System.getProperty(PROPERTY) ?: InetAddress.getLoopbackAddress().hostAddress.let { h ->
            "http://" + (if (h.contains(':')) "[$h]" else h) + ":" + DEFAULT_PORT
        }

    @JvmStatic
    fun url(serverName: String): String = "$baseUrl/$serverName"

    @JvmStatic
    fun buildUrl(base: String, path: String, params: Map<String, String?>): String {
        val q = params.entries.joinToString("&") { (k, v) -> if (v == null) k else k + "=" + URLEncoder.encode(v, "UTF-8") }
        return base.trimEnd('/') + "/" + path + if (q.isEmpty()) "" else (if (path.contains('?')) "&" else "?") + q
    }

    /** Blocking GET; throws IOException on a failed request or a status other than 200. */
    @JvmStatic
    fun get(url: String): String {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 10000
        c.readTimeout = 20000
        try {
            if (c.responseCode != 200) throw java.io.IOException("HTTP ${c.responseCode} for $url")
            return c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        } finally {
            c.disconnect()
        }
    }

    @JvmStatic
    fun getBytes(url: String): ByteArray {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            if (c.responseCode != 200) throw java.io.IOException("HTTP ${c.responseCode} for $url")
            return c.inputStream.use { it.readBytes() }
        } finally {
            c.disconnect()
        }
    }
}
