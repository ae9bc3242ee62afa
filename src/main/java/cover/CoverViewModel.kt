package cover

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.ViewModel
import items.LandscapeItem
import livedata.LiveValue
import platform.Logger
import rs.lib.mp.event.EventSignal
import rs.lib.mp.event.ObservableValue
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.server.ServerSettings
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Loads the cover of the card's landscape: its photo from the landscape server. The thumbnail
 * callback gets a small copy first, then [coverLoads] tells the full picture (a null picture when
 * the landscape has none on the server, e.g. a native one).
 */
class CoverViewModel : ViewModel() {
    private val loads = EventSignal<CoverLoadResult>()
    private val loading = ObservableValue(false)
    private var item: LandscapeItem? = null
    private var bitmapCallback: ((Bitmap) -> Unit)? = null
    private var executor: ExecutorService? = null
    private var generation = 0
    private val main = Handler(Looper.getMainLooper())
    private val loadingState = LiveValue(false)
    private val coverState = LiveValue(CoverResult(null))
    /** The photo's author, shown under the cover when known. */
    val authorText = LiveValue<String?>(null)
    val bottomIconVisible = LiveValue<Boolean?>(false)

    /** Whether a load runs, for the card (the cover fragment listens to [isLoading]). */
    fun loadingState() = loadingState

    /** The last finished load, for the card. */
    fun coverState() = coverState

    fun load(item: LandscapeItem) {
        setItem(item)
        load()
    }

    fun onAuthorClick() {
        Logger.info("CoverViewModel", "author: " + authorText.value)
    }

    fun setItem(item: LandscapeItem) {
        this.item = item
    }

    fun setBitmapCallback(callback: (Bitmap) -> Unit) {
        bitmapCallback = callback
    }

    fun coverLoads(): EventSignal<CoverLoadResult> = loads

    fun isLoading(): ObservableValue<Boolean> = loading

    fun load() {
        val item = checkNotNull(item) { "setItem() first" }
        val shortId = LandscapeServer.getShortId(item.landscapeId)
        loading.post(true)
        loadingState.value = true
        val token = ++generation
        val pool = executor ?: Executors.newSingleThreadExecutor().also { executor = it }
        pool.execute {
            val bitmap = if (shortId == null) null else try {
                URL(ServerSettings.resolve(LandscapeServer.resolvePhotoFileUrl(shortId, "photo.jpg"))).openStream().use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                Logger.warn("CoverViewModel", "cover of ${item.landscapeId} not loaded: $e")
                null
            }
            main.post {
                if (token != generation) return@post
                if (bitmap != null) bitmapCallback?.invoke(Bitmap.createScaledBitmap(bitmap, maxOf(1, bitmap.width / 8), maxOf(1, bitmap.height / 8), true))
                loading.post(false)
                loadingState.value = false
                coverState.value = CoverResult(bitmap)
                loads.dispatch(CoverLoadResult(bitmap, false))
            }
        }
    }

    /** Drops a load in progress: its result is no longer told. */
    fun release() {
        generation++
        if (loading.getValue() == true) loading.post(false)
        if (loadingState.value) loadingState.value = false
    }

    override fun onCleared() {
        release()
        executor?.shutdownNow()
        executor = null
    }
}
