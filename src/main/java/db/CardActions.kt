package db

import items.LandscapeItem
import platform.Logger
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import java.io.File
import java.util.concurrent.Executors

private val io = Executors.newSingleThreadExecutor { r -> Thread(r, "landscape-delete").apply { isDaemon = true } }

/** Removes a landscape the user made or opened: its files (when local) and its info; [done] hears the outcome on the main thread. */
private fun deleteLandscape(item: LandscapeItem, done: (Boolean) -> Unit) {
    val main = android.os.Handler(android.os.Looper.getMainLooper())
    val info = LandscapeInfoCollection.get(item.landscapeId)
    val path = info?.localPath
    io.execute {
        val ok = try {
            path == null || !LandscapeInfo.isLocal(item.landscapeId) || File(path).let { !it.exists() || it.deleteRecursively() }
        } catch (e: Exception) {
            Logger.warn("AuthorActions", "delete failed: $e")
            false
        }
        main.post {
            if (ok) {
                LandscapeInfoCollection.remove(item.landscapeId)
                LandscapeInfoCollection.apply()
            }
            done(ok)
        }
    }
}

/** The user's own photo landscapes. */
object AuthorActions {
    @JvmStatic
    fun delete(item: LandscapeItem, done: (Boolean) -> Unit) = deleteLandscape(item, done)
}

/** Recently opened landscapes. */
object RecentActions {
    @JvmStatic
    fun delete(item: LandscapeItem, done: (Boolean) -> Unit) = deleteLandscape(item, done)
}
