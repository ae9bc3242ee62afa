/*
 * Builds request URLs and runs blocking HTTP GETs for the app's servers. get and getBytes first
 * pass each URL through resolve. When the yo.server system property is set, resolve sends requests
 * for the listed hosts to that base instead, with the host's first label as the first path
 * segment.
 */
package yo.lib.mp.model.server

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** The HTTP calls of the app's servers; the `yo.server` setting ("http://host:port") points these servers at it. */
object ServerSettings {
    private val SERVER_HOSTS = arrayOf(".server.example", "appdata.weatherapp.example", "landscape.weatherapp.example", "landscape.example")

    /** [url], or with the setting https://android1.server.example/x -> <setting>/android1/x. */
    @JvmStatic
    fun resolve(url: String): String {
        val base = System.getProperty("yo.server") ?: return url
        val rest = url.substringAfter("://")
        val host = rest.substringBefore('/')
        if (SERVER_HOSTS.none { host.endsWith(it) }) return url
        return base + "/" + host.substringBefore('.') + rest.substring(host.length)
    }

    @JvmStatic
    fun buildUrl(base: String, path: String, params: Map<String, String?>): String {
        val q = params.entries.joinToString("&") { (k, v) -> if (v == null) k else k + "=" + URLEncoder.encode(v, "UTF-8") }
        // A null value becomes a bare key. The query joins with & when the path already has a ?,
        // so path a?x=1 with {k=v} gives base/a?x=1&k=v. An empty map adds nothing.
        return base.trimEnd('/') + "/" + path + if (q.isEmpty()) "" else (if (path.contains('?')) "&" else "?") + q
    }

    /** Blocking GET; throws IOException on a failed request or a status other than 200. */
    @JvmStatic
    fun get(url: String): String {
        val c = URL(resolve(url)).openConnection() as HttpURLConnection
        c.connectTimeout = 10000
        c.readTimeout = 20000
        try {
            // The status is read before the body, so any answer other than 200 throws and no body
            // is read. finally disconnects on success and on failure.
            if (c.responseCode != 200) throw java.io.IOException("HTTP ${c.responseCode} for $url")
            return c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        } finally {
            c.disconnect()
        }
    }

    @JvmStatic
    fun getBytes(url: String): ByteArray {
        val c = URL(resolve(url)).openConnection() as HttpURLConnection
        c.connectTimeout = 10000
        c.readTimeout = 20000
        try {
            if (c.responseCode != 200) throw java.io.IOException("HTTP ${c.responseCode} for $url")
            return c.inputStream.use { it.readBytes() }
        } finally {
            c.disconnect()
        }
    }
}
