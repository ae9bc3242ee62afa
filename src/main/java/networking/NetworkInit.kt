package networking

import android.content.Context
import android.net.http.HttpResponseCache
import okhttp3.OkHttpClient
import java.io.File

/**
 * Network set-up at host start: installs the platform HTTP response cache (flushed by the main
 * screen on pause) and remembers the shared client.
 */
object NetworkInit {
    const val CACHE_SIZE = 10L * 1024 * 1024

    @JvmStatic
    var client: OkHttpClient? = null
        private set

    @JvmStatic
    fun initialize(context: Context, client: OkHttpClient?) {
        this.client = client
        if (HttpResponseCache.getInstalled() == null) {
            HttpResponseCache.install(File(context.cacheDir, "http"), CACHE_SIZE)
        }
    }
}
