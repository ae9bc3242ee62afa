package cache

import android.app.Activity
import android.net.http.HttpResponseCache
import networking.NetworkInit
import java.io.File

/** Makes sure the HTTP response cache the main screen flushes on pause is installed. */
class CacheController {
    fun init(activity: Activity) {
        if (HttpResponseCache.getInstalled() == null) {
            HttpResponseCache.install(File(activity.cacheDir, "http"), NetworkInit.CACHE_SIZE)
        }
    }
}
