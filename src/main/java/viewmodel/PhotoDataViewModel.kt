package viewmodel

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.lifecycle.ViewModel
import photo.PhotoData
import platform.Platform
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal
import state.Message

/**
 * What the photo editor's screens share (one for the editor's activity): the photo data, its reading,
 * and the callbacks of the screen shown, which set them when it registers.
 */
class PhotoDataViewModel : ViewModel() {
    /** True when reading the photo data starts, false when it ends or is cancelled. */
    @JvmField
    val progressChanged = EventSignal<Boolean>()

    /** Shows a message to the user. */
    @JvmField
    var messageCallback: ((Message) -> Unit)? = null

    /** Told true once the landscape made from the photo has been updated. */
    @JvmField
    var landscapeUpdatedCallback: ((Boolean) -> Unit)? = null

    /** Saves the landscape (a screen's step forward, or the retry of a save). */
    @JvmField
    var saveLandscapeCallback: (() -> Unit)? = null

    /** Dispatched by [finishEditing]: the editor's activity closes. */
    @JvmField
    val onFinishEditing = EventSignal<Unit>()

    var photoData: PhotoData? = null
        private set

    /** The read running now; a read whose token is no longer here was cancelled. */
    private var reading: Any? = null

    val isCancellable: Boolean
        get() = reading != null

    /**
     * Reads the photo data of [uri] on the worker thread, the photo itself only when [readPhoto];
     * [callback] gets it on the main thread. A photo that cannot be read is left null.
     */
    fun readPhotoData(context: Context, uri: Uri?, readPhoto: Boolean, callback: EventListener<PhotoData>) {
        val token = Any()
        reading = token
        progressChanged.dispatch(true)
        val resolver = context.applicationContext.contentResolver
        Platform.getWorkerThread().post {
            val data = PhotoData(uri)
            if (readPhoto && uri != null) {
                data.photo = runCatching { resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } }.getOrNull()
            }
            Platform.getMainThread().post {
                if (reading === token) {
                    reading = null
                    photoData = data
                    progressChanged.dispatch(false)
                    callback.onEvent(data)
                }
            }
        }
    }

    fun cancel() {
        if (reading == null) return
        reading = null
        progressChanged.dispatch(false)
    }

    fun finishEditing() {
        onFinishEditing.dispatch(Unit)
    }
}
